/*
 * Holds two process-wide mutable lists, of Modelcls and AddIdModel, in static fields.
 */
package com.quavonex.videocalllivechat.AdHelper;

import java.util.ArrayList;
import java.util.List;

public class Glob {

    public static List<Modelcls> modelclsList = new ArrayList<>();
    public static List<AddIdModel> addIdModelList = new ArrayList<>();
}
