/*
 * Groups chart types under one interface that adds no members beyond Resettable.
 */
package com.beldero.hear.lib.view.audio;

import com.beldero.hear.lib.codec.Resettable;

public interface AudioChart<M> extends Resettable {}
