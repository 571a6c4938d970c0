// Stand-in for the Microsoft projectoxford Face API client (com.microsoft.projectoxford.face, not
// served): the Azure Face service can't be had here, so every request reports that the service
// can't be reached.
package com.microsoft.projectoxford.face;

import com.microsoft.projectoxford.face.contract.Face;

import java.io.IOException;
import java.io.InputStream;

public class FaceServiceRestClient {

    /**
     * Finds the faces in a JPEG/PNG image, with the attributes named in returnFaceAttributes
     * (comma separated, e.g. "age,gender").
     */
    public Face[] detect(InputStream image, String returnFaceAttributes) throws IOException {
        if (image == null) {
            throw new IllegalArgumentException("no image");
        }
        throw new IOException("Face service can't be reached");
    }
}
