/*
 * Keeps string settings in an RMS record store, one record per key holding the text
 * storeName:key:value, and mirrors them in a Hashtable for reads. open loads every record into the
 * table, put rewrites the matching record or appends a new one, and close releases the store and
 * drops the table. The table is static and every constructor replaces it, so the static getters
 * only see the instance created last.
 */
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveData
{

  public SaveData ()
  {
    values = new Hashtable ();
  }

  private void appendRecord (String key, String value)
      throws RecordStoreNotOpenException, RecordStoreFullException,
      RecordStoreException
  {
    // For store "3", key "hp" and value "120" the record reads 3:hp:120.
    String savedRecord = storeName + ":" + key + ":" + value;
    byte b[] = savedRecord.getBytes ();
    store.addRecord (b, 0, b.length);
    values.put (key, value);
  }

  public final void close () throws Exception
  {
    if (!opened)
      return;
    store.closeRecordStore ();
    store = null;
    opened = false;
    values.clear ();
    values = null;
    System.gc ();
  }

  private static String parseKey (String savedRecord)
      throws RecordStoreNotFoundException
  {
    int p0 = savedRecord.indexOf (":");
    int p1 = savedRecord.indexOf (":", p0 + 1);
    String key = "";
    // The text before the first colon must be non-empty and a second colon must follow; the key
    // lies between them, so keys cannot hold colons.
    if (p0 > 0 && p1 > p0)
    {
      key = savedRecord.substring (p0 + 1, p1);
    }
    else
    {
      throw new RecordStoreNotFoundException ("Error record item:"
          + savedRecord.getClass ());
    }
    return key;
  }

  public static String getValue (String key)
      throws RecordStoreNotOpenException, InvalidRecordIDException,
      RecordStoreException
  {
    return (String) values.get (key);
  }

  public static int getInt (String key, int defaultVal)
  {
    int result = 0;
    try
    {
      // A missing key or a value that does not parse as an int gives defaultVal; after close the
      // table is null, and the exception that raises is caught and also yields the default.
      if (values.get (key) == null)
      {
        result = defaultVal;
      }
      else
      {
        result = Integer.parseInt ((String) values.get (key));
      }
    }
    catch (Exception e)
    {
      result = defaultVal;
    }
    return result;
  }

  private String loadRecord (String record)
      throws RecordStoreNotFoundException
  {
    int p0 = record.indexOf (":");
    int p1 = record.indexOf (":", p0 + 1);
    String key = "";
    if (p0 > 0 && p1 > p0)
    {
      key = record.substring (p0 + 1, p1);
      // Everything after the second colon is the value, so colons survive there: 3:note:a:b stores
      // a:b under note.
      String value = record.substring (p1 + 1, record.length ());
      values.put (key, value);
    }
    else
    {
      throw new RecordStoreNotFoundException ("Error record item:"
          + record.getClass ());
    }
    return key;
  }

  public final void open (String db_name) throws RecordStoreFullException,
      RecordStoreNotFoundException, RecordStoreException
  {
    // A second open on the same instance is ignored, even with another name.
    if (opened)
      return;
    storeName = db_name;
    // Passing true creates the store when it does not exist yet.
    store = RecordStore.openRecordStore (db_name, true);
    opened = true;
    RecordEnumeration re = store.enumerateRecords (null, null, false);
    while (re.hasNextElement ())
    {
      int i = re.nextRecordId ();
      loadRecord (new String (store.getRecord (i)));
    }
  }

  public final void put (String key, String value)
      throws RecordStoreNotOpenException, InvalidRecordIDException,
      RecordStoreFullException, RecordStoreException
  {
    int n = 0;
    // Only the first record whose key matches is rewritten in place; keys not yet in the table go
    // to appendRecord.
    if (values.containsKey (key))
    {
      values.put (key, value);
      RecordEnumeration re = store.enumerateRecords (null, null, false);
      while (re.hasNextElement ())
      {
        n = re.nextRecordId ();
        String item = new String (store.getRecord (n));
        if (key.equals (parseKey (item)))
        {
          String savedRecord = storeName + ":" + key + ":" + value;
          byte b[] = savedRecord.getBytes ();
          store.setRecord (n, b, 0, b.length);
          break;
        }
      }
    }
    else
    {
      appendRecord (key, value);
    }
  }

  private RecordStore store;
  private boolean opened = false;
  private String storeName;
  private static Hashtable values;

}
