/*
 * Declares no methods or constants; implementing it adds only the type.
 */
package com.cysavio.toolkit.api;

public interface BBApi {
}
