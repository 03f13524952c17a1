/*
 * Extends the upload library's broadcast receiver unchanged, inheriting all of its behavior.
 */
package com.sellevex.estorage.service;

import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

public class UploadReceiver extends UploadServiceBroadcastReceiver {
}
