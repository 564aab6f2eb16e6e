/*
 * Keeps string key/value pairs in a single RMS record store, one record per pair, holding the key
 * and then the value as two UTF strings. Lookups scan every record and compare keys, and saving or
 * deleting calls findRecord first to get the record id. Each call opens the store, creating it if
 * needed, and closes it again in a finally block, so no handle stays open between calls.
 */
package app.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
    private static final String STORE_NAME = "AllahRMS";

    /**
     * A null key or value does nothing. An existing key is overwritten in place by its record id;
     * otherwise a new record is added. Exceptions are caught and the store is still closed.
     */
    public static void saveValue(String key, String value) {
        RecordStore rs = null;
        if (key == null || value == null) {
            return;
        }
        try {
            // Runs before the store is reopened below, and opens and closes the store by itself.
            Object[] data = RecordStorage.findRecord(key);
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
            dataOut.writeUTF(key);
            dataOut.writeUTF(value);
            dataOut.flush();
            dataOut.close();
            byte[] byteData = out.toByteArray();
            if (data == null) {
                rs.addRecord(byteData, 0, byteData.length);
            } else {
                rs.setRecord(Integer.parseInt(data[0].toString()), byteData, 0, byteData.length);
            }
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Returns {Integer record id, value} for the key, or null when no record matches or reading
     * fails. The scan does not stop at a match, so with duplicate keys the last one enumerated
     * wins.
     */
    public static Object[] findRecord(String searchValue) {
        RecordStore rs = null;
        Object[] result = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // No filter or comparator is used; the value is read only after the key matches.
            RecordEnumeration enumer = rs.enumerateRecords(null, null, true);
            while (enumer.hasNextElement()) {
                int id = enumer.nextRecordId();
                byte[] byteData = rs.getRecord(id);
                ByteArrayInputStream input = new ByteArrayInputStream(byteData);
                DataInputStream dataInput = new DataInputStream(input);
                String key = dataInput.readUTF();
                if (!key.equals(searchValue)) continue;
                String value = dataInput.readUTF();
                result = new Object[2];
                result[0] = new Integer(id);
                result[1] = value;
                dataInput.close();
                input.close();
            }
        }
        catch (InvalidRecordIDException e) {
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e) {}
        }
        return result;
    }

    /**
     * Removes the record found for the key; an unknown key does nothing.
     */
    public static void deleteValue(String key) {
        RecordStore rs = null;
        Object[] recordObject = RecordStorage.findRecord(key);
        if (recordObject != null) {
            try {
                rs = RecordStore.openRecordStore(STORE_NAME, true);
                rs.deleteRecord(Integer.parseInt(recordObject[0].toString()));
            }
            catch (Exception e) {
            }
            finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Drops the whole store and every pair in it; errors such as a missing store are ignored.
     */
    public static void deleteStore() {
        try {
            RecordStore.deleteRecordStore(STORE_NAME);
        } catch (Exception exception) {
            // do nothing
        }
    }
}
