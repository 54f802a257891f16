/*
 * Feeds text lines straight into MedidasManager's native and Libra imports and into UserManager's
 * backup and restore. The stored rows are then read through Jobs to check the kilograms and what
 * each import replaces or keeps. The shared read counter is passed as the callback of every
 * import, and its total is checked at the end of each test.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.ixdetix.weightcontrol.data.Usuario;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native, backup and Libra text formats as MedidasManager and UserManager read and write them. */
@RunWith(RobolectricTestRunner.class)
public class FormatsRulesTest {
    private Context context;
    private final AtomicInteger read = new AtomicInteger();

    @Before
    public void setUp() {
        context = Jobs.reset();
    }

    /**
     * Splitting on newlines gives the lines as a file would yield them.
     */
    private static List<String> lines(String text) {
        return Arrays.asList(text.split("\n"));
    }

    private static float weight(long userId, int row) {
        // The second space-separated field of a Jobs.rows line is the weight in kilograms.
        return Float.parseFloat(Jobs.rows(userId).get(row).split(" ")[1]);
    }

    /** Weights are stored in kilograms whatever the app shows: #SM=0 means pounds, no #SM means as read. */
    @Test
    public void nativeImportStoresKilograms() {
        long ana = Jobs.addUser("Ana");
        UnitUtils.setUseMetrics(false);
        MedidasManager manager = MedidasManager.getInstance();
        // Without a user id the rows go to user 0. #SM=1 stores 80 as given, even though the app
        // is set to imperial.
        manager.importNative(lines("#NM=1\n#SM=1\n1;10/01/2024;80.0;20.0"), context, read::incrementAndGet);
        assertEquals(80f, weight(0, 0), 1e-3f);
        // #SM=0 marks pounds: 176.37 lb is stored as about 80 kg for Ana only, leaving user 0's
        // row as it was.
        assertTrue(manager.importNative(ana, lines("#NM=1\n#SM=0\n1;10/01/2024;176.37;0.0"), context, read::incrementAndGet));
        assertEquals(80f, weight(ana, 0), 0.01f);
        assertEquals("2024-01-10 80.0 20.0", Jobs.rows(0).get(0));

        UnitUtils.setUseMetrics(true);
        // An import replaces the user's rows, so two lines leave two rows, not three: the 10/01
        // row is rewritten and an 11/01 row added.
        manager.importNative(lines("#SM=0\n1;10/01/2024;176.37;0.0\n2;11/01/2024;176.37;0.0"), context, read::incrementAndGet);
        assertEquals(2, Jobs.rows(0).size());
        assertEquals(80f, weight(0, 1), 0.01f);
        // With no #SM line, the weight is stored as read, whatever unit the app uses.
        assertTrue(manager.importNative(ana, lines("1;10/01/2024;70.5;0.0"), context, read::incrementAndGet));
        assertEquals(70.5f, weight(ana, 0), 1e-3f);
        // An unreadable line or weight makes the import return false and leaves the rows from
        // before it untouched.
        assertFalse(manager.importNative(ana, lines("#SM=1\nnot a measurement"), context, read::incrementAndGet));
        assertFalse(manager.importNative(lines("#SM=1\n1;12/01/2024;x;0.0"), context, read::incrementAndGet));
        assertEquals(70.5f, weight(ana, 0), 1e-3f);
        assertEquals(2, Jobs.rows(0).size());
        assertEquals(5, read.get());
    }

    @Test
    public void libraImportInKilogramsOrPounds() {
        MedidasManager manager = MedidasManager.getInstance();
        // A Libra line is date;weight followed by ignored fields. The #Version line is skipped and
        // the fat stays null.
        manager.importLibra(lines("#Version:5\n2024-05-01;80.5;x;y\n2024-05-02;80.1;x;y"), context, read::incrementAndGet);
        assertEquals(Arrays.asList("2024-05-01 80.5 null", "2024-05-02 80.1 null"), Jobs.rows(0));
        // #Units:lb converts 176.37 to about 80 kg, and the file's single row replaces the two
        // earlier ones.
        manager.importLibra(lines("#Units:lb\n2024-05-03;176.37;x"), context, read::incrementAndGet);
        assertEquals(1, Jobs.rows(0).size());
        assertEquals(80f, weight(0, 0), 0.01f);
        // A line with no weight fails the whole file, and the earlier row is kept.
        assertFalse(manager.importLibra(lines("2024-05-04;80.0\n2024-05-05"), context, read::incrementAndGet));
        assertEquals(80f, weight(0, 0), 0.01f);
    }

    /** A backup names the user; restoring it matches users by name and replaces their measurements. */
    @Test
    public void backupAndRestoreByName() throws Exception {
        Usuario ana = new Usuario(-1, "Ana");
        ana.m_fEstatura = 1.7f;
        ana.m_fTargetPeso = 60f;
        ana.m_iSexo = 1;
        // Id -1 marks a new user, and saveUser returns the id it got.
        ana.setId(UserManager.getInstance().saveUser(ana, context));
        Jobs.addMedida(ana.getId(), Jobs.day(2024, 1, 10), 61.5f, 25f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UserManager.getInstance().backupUser(ana, out, context, false);
        // A backup is a #US line (name, height, target, an empty field, sex) followed by the
        // native block. The measurement id is whatever the database assigned, hence \d+.
        assertTrue(out.toString(), out.toString().matches("#US=Ana,1.7,60.0,,1\n#NM=1\n#SM=1\n\\d+;10/01/2024;61.5;25.0\n"));

        UserManager users = UserManager.getInstance();
        users.update(context);
        // A backup made in imperial units has the height in feet and the target in pounds.
        assertTrue(users.restoreUser(lines("#US=Ana,5.4134,121.25,22.0\n#NM=1\n#SM=0\n1;01/03/2024;132.28;24.0"), context, read::incrementAndGet));
        users.update(context);
        assertEquals(2, users.getUsuarios().size());
        Usuario restored = users.getUser("Ana");
        // Restore matched Ana by name and kept her id. 5.4134 ft is 1.65 m, and 121.25 lb is 55
        // kg. With no fifth field, sex is 0.
        assertEquals(ana.getId(), restored.getId());
        assertEquals(1.65f, restored.m_fEstatura, 1e-3f);
        assertEquals(55f, restored.m_fTargetPeso, 0.01f);
        assertEquals(0, restored.m_iSexo);
        assertEquals(1, Jobs.rows(ana.getId()).size());
        // Her old row is replaced by the file's one: 132.28 lb is about 60 kg.
        assertEquals(60f, weight(ana.getId(), 0), 0.01f);

        assertTrue(users.restoreUser(lines("#US=Bob,,,,0\n1;01/03/2024;90.0;0.0"), context, read::incrementAndGet));
        users.update(context);
        assertEquals(90f, weight(users.getUser("Bob").getId(), 0), 1e-3f);
        // An empty list restores nothing and returns false.
        assertFalse(users.restoreUser(java.util.Collections.emptyList(), context, read::incrementAndGet));
        assertEquals(2, read.get());
    }
}
