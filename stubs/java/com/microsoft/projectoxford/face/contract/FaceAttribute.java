// Stand-in for the Microsoft projectoxford Face API contract (com.microsoft.projectoxford.face, not served).
package com.microsoft.projectoxford.face.contract;

/**
 * The attributes of a face the service estimated.
 */
public class FaceAttribute {
    public double age;
    public String gender;
}
