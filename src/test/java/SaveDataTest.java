/*
 * Uses SaveData directly on stores of its own. Two puts to one key must keep the later value, and
 * a value with a colon must read back whole after the store is reopened. getInt must fall back to
 * its default, and open and put must leave no record listener behind.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The record store under the MIDlet: runs in the phone so that RMS is the emulator's. */
public class SaveDataTest extends Phone
{
  @Test
  public void aValuePutIsReadBackAfterTheStoreIsReopened () throws Exception
  {
    SaveData s = new SaveData ();
    s.open ("test");
    s.put ("hp", "35");
    // After reopening, hp must read as 40, the later of the two puts.
    s.put ("hp", "40");
    s.put ("name", "a:b");
    // The enumerations that open and put walk are let go: none stays a listener on the store.
    Field store = SaveData.class.getDeclaredField ("store");
    store.setAccessible (true);
    Object records = store.get (s);
    // recordListeners is a field of the emulator's record store class, found on the object's
    // runtime class, so the test depends on that name.
    Field listeners = records.getClass ().getDeclaredField ("recordListeners");
    listeners.setAccessible (true);
    assertEquals (0, ((Vector) listeners.get (records)).size ());
    s.close ();

    s = new SaveData ();
    s.open ("test");
    // getInt and getValue are called statically, after open, on the store just opened.
    assertEquals (40, SaveData.getInt ("hp", 0));
    assertEquals ("a:b", SaveData.getValue ("name"));
    s.close ();
  }

  @Test
  public void getIntGivesItsDefaultForAMissingOrNonNumericValue () throws Exception
  {
    SaveData s = new SaveData ();
    s.open ("other");
    s.put ("word", "abc");
    assertEquals (7, SaveData.getInt ("missing", 7));
    assertEquals (7, SaveData.getInt ("word", 7));
    s.close ();
  }
}
