/*
 * Lets picocli turn option values into StorageSize by delegating to StorageSize.parse; any
 * exception from parsing propagates out of convert.
 */
package com.torronix.enterprise.edgenode;

import com.torronix.enterprise.java.storage.StorageSize;

import picocli.CommandLine;

public class StorageSizeConverter implements CommandLine.ITypeConverter<StorageSize> {

    public StorageSizeConverter() {
    }

    public StorageSize toStorageSize(String value) {
        return StorageSize.parse(value);
    }

    @Override
    public StorageSize convert(String value) throws Exception {
        return toStorageSize(value);
    }

}
