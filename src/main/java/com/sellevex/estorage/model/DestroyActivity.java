/*
 * Declares no fields or methods, so an instance carries only its type.
 */
package com.sellevex.estorage.model;

public class DestroyActivity {
}
