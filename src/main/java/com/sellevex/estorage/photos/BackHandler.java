/*
 * Lets a screen take the back key instead of its host activity.
 */
package com.sellevex.estorage.photos;

public interface BackHandler {
    public void handleBack();
}
