// Stand-in for the Microsoft projectoxford Face API contract (com.microsoft.projectoxford.face, not served).
package com.microsoft.projectoxford.face.contract;

/**
 * One face the service found.
 */
public class Face {
    public FaceAttribute faceAttributes;
}
