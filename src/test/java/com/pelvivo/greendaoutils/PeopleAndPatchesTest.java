package com.pelvivo.greendaoutils;

import com.pelvivo.databasemode.Patchs;
import com.pelvivo.databasemode.Person;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * People saved from the server's users[] and the patch bound to each, as the home, scan and
 * night-mode screens look them up by the server's userId; binding a new patch replaces the user's old one.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleAndPatchesTest {

    @Test
    public void peopleAndPatchesByUser() {
        DataBaseUtil db = DataBaseUtil.getInstance(RuntimeEnvironment.getApplication());
        // The database is a shared singleton. Clearing both tables keeps earlier tests' rows from
        // changing the counts below.
        db.deleteAllPerson();
        db.deleteAllPatchs();
        db.savePerson(new Person(null, 41, "Mia", 1, "2019-03-04", "", "", 0, 5));
        db.savePerson(new Person(null, 42, "Leo", 0, "2020-07-08", "", "", 0, 5));
        db.savePaths(new Patchs(null, 41, "V01A1B2C3", "AA:BB:CC:A1:B2:C3", 1));
        db.savePaths(new Patchs(null, 42, "V01D4E5F6", "AA:BB:CC:D4:E5:F6", 1));

        assertEquals("Leo", db.loadPersonByUserId(42).getUserName());
        assertNull(db.loadPersonByUserId(43));
        assertEquals("V01A1B2C3", db.loadPatchsByUserid(41).getPatchId());
        assertNull(db.loadPatchsByUserid(43));

        // QRScanActivity binding a new patch to user 41
        db.deletePatchsByUserId(41);
        db.savePaths(new Patchs(null, 41, "V01778899", "AA:BB:CC:77:88:99", 1));
        assertEquals("V01778899", db.loadPatchsByUserid(41).getPatchId());
        assertEquals(2, db.loadAllPatchs().size());
        assertEquals("V01D4E5F6", db.loadPatchsByUserid(42).getPatchId());
    }
}
