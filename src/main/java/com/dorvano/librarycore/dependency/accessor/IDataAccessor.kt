/*
 * Declares synchronous, key-based reads and writes of values of any type.
 */
package com.dorvano.librarycore.dependency.accessor

interface IDataAccessor {
    fun <T> getData(key: String): T
    fun putData(key: String, value: Any)
}
