/*
 * Holds a session tag and an extras bundle behind the SessionInfo getters. It can be created only
 * through its Builder, since the constructor is private. reset() drops both references, so the
 * getters return null afterwards.
 */
package com.beldero.hear.app.aid.base;

import android.os.Bundle;

public class SessionData implements SessionInfo {
    private String tag;
    private Bundle extras;


    private SessionData() {
        //Intentionally empty
    }


    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }


    @Override
    public void reset() {
        tag = null;
        extras = null;
    }


    public static class Builder {
        private String tag;
        private Bundle extras;

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }


        /**
         * Each call returns a new instance holding the builder's current tag and the same extras
         * reference, so one builder can produce several sessions.
         */
        public SessionData build() {
            SessionData info = new SessionData();

            info.tag = this.tag;
            info.extras = this.extras;

            return info;
        }
    }
}
