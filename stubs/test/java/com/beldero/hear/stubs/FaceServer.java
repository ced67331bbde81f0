// Stand-in for the face-detection service: POST /detect with an image it can decode answers one
// face, [{"faceAttributes": {"age", "gender", "emotion": {...}}}]; anything else answers [] (no face).
package com.beldero.hear.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class FaceServer extends LoopbackServer {
    /** The size of the last image it decoded. */
    public volatile int width, height;

    public FaceServer() throws IOException {
        super("face-detect.example", "/detect");
    }

    @Override
    String answer(HttpExchange exchange, byte[] body) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
        if (image == null) return "[]";
        width = image.getWidth();
        height = image.getHeight();
        return "[{\"faceId\":\"1\",\"faceAttributes\":{\"age\":34.0,\"gender\":\"male\",\"emotion\":{\"anger\":0.0,"
                + "\"contempt\":0.0,\"disgust\":0.0,\"fear\":0.0,\"happiness\":0.9,\"neutral\":0.1,\"sadness\":0.0,"
                + "\"surprise\":0.0}}}]";
    }
}
