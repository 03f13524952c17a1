package com.sellevex.estorage.service.reserved;

/**
 * What one upload task hands back to FileUploadService's completion queue once it has been sent.
 */
public class ReservedService {
}
