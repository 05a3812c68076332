// A small stand-in for the TakePhoto photo-picking library (written for this project).
package com.jph.takephoto.permission;

import com.jph.takephoto.model.InvokeParam;

/** Asked before each call on the TakePhoto proxy whether it may run now. */
public interface InvokeListener {

    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
