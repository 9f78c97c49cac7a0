/*
 * Source-retained int constants naming the login service, compared with getLoginService.
 */
package com.gartaro.schoolcam.managers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface ServiceManager {
    int NOTHING = -1;
    int GOOGLE = 0;
    int DROPBOX = 1;
}
