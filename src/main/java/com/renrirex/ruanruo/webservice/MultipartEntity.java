package com.renrirex.ruanruo.webservice;

import org.apache.http.entity.mime.HttpMultipartMode;

/**
 * The multipart body of uploads: httpmime's MultipartEntity under the name RenrirexApi uses.
 */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

    public MultipartEntity(HttpMultipartMode mode) {
        super(mode);
    }
}
