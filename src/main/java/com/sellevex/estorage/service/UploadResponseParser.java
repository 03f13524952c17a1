package com.sellevex.estorage.service;

import com.sellevex.estorage.model.UploadEntity;

/**
 * Reads the put_file reply: a status line "true" or "false", tab, then the message.
 */
public class UploadResponseParser {

    public static UploadEntity parseUploadResponse(String response) {
        UploadEntity entity = new UploadEntity();
        // Only the first line is read; a null reply becomes one empty field, which counts as
        // failure.
        String[] status = response == null ? new String[]{""} : response.split("\n", 2)[0].split("\t");
        if (status[0].trim().equals("true")) {
            entity.uploaded = true;
        } else {
            entity.hasError = true;
            // "false\tDisk space quota exceeded" gives that message; with no tab, the whole reply,
            // null included, becomes the message.
            entity.errorString = status.length > 1 ? status[1] : response;
        }
        return entity;
    }
}
