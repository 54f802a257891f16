/*
 * Drives DBAdapter directly against the app's "control_peso" database and reads raw columns back
 * to check what is stored. Heights and weights are stored in metric whatever UnitUtils is set to.
 * Each user and day gets one measurement, zero values are kept as NULL, and widget links, user
 * deletion and upgrades from older schema versions are also covered. UserManager.update(context)
 * is called before users are read through it. Each test starts from Jobs.reset() and an adapter
 * that tearDown closes.
 */
package org.ixdetix.weightcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;

import org.ixdetix.weightcontrol.data.LastValues;
import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DBAdapter keeps metric values, one measurement per user and day, and the widget links. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterRulesTest {
    private Context context;
    private DBAdapter db;

    @Before
    public void setUp() {
        context = Jobs.reset();
        db = new DBAdapter(context).open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** Column values of one user row, as stored. */
    private float[] stored(long id) {
        // The cursor is scanned in full, and out stays null when no row has that id.
        Cursor c = db.getAllUserRowsCursor();
        float[] out = null;
        while (c.moveToNext()) {
            if (c.getLong(0) == id) {
                // The array holds columns 2, 3, 6 and 7 of the row. Index 3 holds -1 when column 6
                // is NULL, because getFloat reads NULL as 0.
                out = new float[] {c.getFloat(2), c.getFloat(3), c.getFloat(6), c.isNull(6) ? -1 : 0, c.getFloat(7)};
            }
        }
        c.close();
        return out;
    }

    @Test
    public void unitsAreConvertedOnEverySaveAndRead() {
        // In metric the height is given in centimetres: 175 is stored as 1.75.
        long metric = db.insertUsuario("Cm", 175f, 70f, 20f, 0);
        assertEquals(1.75f, stored(metric)[0], 1e-4f);

        UnitUtils.setUseMetrics(false);
        // In imperial the height is given in feet and the weight in pounds: 5.5 × 0.3048 = 1.6764
        // m, and 154.32 lb is about 70 kg.
        long ana = db.insertUsuario("Ana", 5.5f, 154.32f, 25f, 1);
        assertEquals(1.6764f, stored(ana)[0], 1e-4f);
        assertEquals(70f, stored(ana)[1], 0.01f);
        // Updates convert too: 6 ft becomes 1.8288 m, and 176.37 lb becomes about 80 kg.
        db.updateUsuario(ana, "Ana", 6f, 176.37f, 25f, 1);
        assertEquals(1.8288f, stored(ana)[0], 1e-4f);
        assertEquals(80f, stored(ana)[1], 0.01f);
        // Reading in imperial converts back, so Ana shows 6 ft and 176.37 lb again.
        UserManager.getInstance().update(context);
        Usuario read = UserManager.getInstance().getUser("Ana");
        assertEquals(6f, read.m_fEstatura, 1e-3f);
        assertEquals(176.37f, read.m_fTargetPeso, 0.01f);

        // Both values are converted from pounds, including the negative one: 176.37 lb becomes 80
        // kg in column 6, and -2.2 lb becomes -1 kg in column 7.
        db.updateUsuarioValues(ana, 176.37f, -2.2f, 24f, 0f);
        assertEquals(80f, stored(ana)[2], 0.01f);
        assertEquals(-1f, stored(ana)[4], 0.01f);

        LastValues last = new LastValues();
        last.m_iUserId = ana;
        last.m_fPesoValor = 200f;
        last.m_fCuello = 15f;
        db.insertLastValues(last);
        UnitUtils.setUseMetrics(true);
        // In metric, 200 lb reads as 90.72 kg and the 15 in neck as 38.1 cm (15 × 2.54). The unset
        // waist stays null rather than 0.
        LastValues metricLast = db.getLastValues(ana);
        assertEquals(90.72f, metricLast.m_fPesoValor, 0.01f);
        assertEquals(38.1f, metricLast.m_fCuello, 0.01f);
        assertNull(metricLast.m_fCintura);
        UnitUtils.setUseMetrics(false);
        // Switching back to imperial returns the numbers as entered, so each read converts from
        // the stored metric values.
        assertEquals(200f, db.getLastValues(ana).m_fPesoValor, 0.01f);
        assertEquals(15f, db.getLastValues(ana).m_fCuello, 0.01f);
    }

    @Test
    public void oneRowPerUserAndDayAndZeroIsNull() {
        long ana = Jobs.addUser("Ana");
        // A second write for the same user and date replaces the first, so 81/20 wins. A fat value
        // of 0 is stored as NULL.
        db.updateMedida(new MedidaPeso(0, Jobs.day(2024, 1, 10), 80f, 0f), 0);
        db.updateMedida(new MedidaPeso(0, Jobs.day(2024, 1, 10), 81f, 20f), 0);
        // The same date for another user is a separate row and leaves user 0's row alone.
        db.updateMedida(new MedidaPeso(0, Jobs.day(2024, 1, 10), 60f, 0f), ana);
        assertEquals(Arrays.asList("2024-01-10 81.0 20.0"), Jobs.rows(0));
        assertEquals(Arrays.asList("2024-01-10 60.0 null"), Jobs.rows(ana));

        db.updateUsuarioValues(ana, 0f, 0f, 0f, 0f);
        // Zeros store column 6 as NULL. Column 7 reads 0, which could be NULL or 0.
        assertEquals(-1f, stored(ana)[3], 0f);
        assertEquals(0f, stored(ana)[4], 0f);
    }

    @Test
    public void widgetLinksAndUserDelete() {
        long ana = Jobs.addUser("Ana");
        long bob = Jobs.addUser("Bob");
        Jobs.addMedida(ana, Jobs.day(2024, 1, 10), 60f, 0f);
        Jobs.addMedida(bob, Jobs.day(2024, 1, 10), 90f, 0f);
        db.updateWidgetInfo(ana, 7);
        assertEquals("Ana", db.getUserbyWidgt(7).getNombre());
        // A second user linked to the same widget id makes the lookup return null rather than
        // either user.
        db.updateWidgetInfo(bob, 7);
        assertNull(db.getUserbyWidgt(7));
        db.deleteWidgetInfo(7);
        db.updateWidgetInfo(bob, 8);
        // After the widget's links are deleted, widget 7 finds no user, while the new link on
        // widget 8 finds Bob.
        assertNull(db.getUserbyWidgt(7));
        assertEquals("Bob", db.getUserbyWidgt(8).getNombre());

        assertTrue(db.deleteUser(ana));
        UserManager.getInstance().update(context);
        // The two remaining users are the default user and Bob. Ana's measurements are gone and
        // Bob's are kept.
        assertEquals(2, UserManager.getInstance().getUsuarios().size());
        assertNull(UserManager.getInstance().getUser("Ana"));
        assertEquals(0, Jobs.rows(ana).size());
        assertEquals(1, Jobs.rows(bob).size());
    }

    @Test
    public void upgradeFromVersionNineKeepsData() {
        // The adapter is closed so the file can be replaced by a hand-built version 9 database.
        // That schema has a usuario column on pesos but no sex column on usuarios.
        db.close();
        File path = context.getDatabasePath("control_peso");
        context.deleteDatabase("control_peso");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table pesos (_id integer primary key autoincrement, fecha date not null, "
                + "peso float not null, porc_grasa float, usuario integer default 0)");
        old.execSQL("create table usuarios (_id integer primary key autoincrement, nombre text not null, "
                + "altura float default null, target_peso float default null, target_porc float default null)");
        ContentValues user = new ContentValues();
        user.put("_id", 1);
        user.put("nombre", "Ana");
        user.put("altura", 1.6f);
        old.insert("usuarios", null, user);
        ContentValues medida = new ContentValues();
        medida.put("fecha", "2020-01-05");
        medida.put("peso", 61.5f);
        medida.put("usuario", 1);
        old.insert("pesos", null, medida);
        // Setting the stored schema version makes the next open see an older schema and upgrade
        // it.
        old.setVersion(9);
        old.close();

        // After the upgrade, the height and measurement are kept, sex defaults to 0 and the
        // missing fat reads as null. Last values and widget links work too.
        db = new DBAdapter(context).open();
        UserManager.getInstance().update(context);
        Usuario ana = UserManager.getInstance().getUser("Ana");
        assertEquals(1.6f, ana.m_fEstatura, 1e-4f);
        assertEquals(0, ana.m_iSexo);
        assertEquals(Arrays.asList("2020-01-05 61.5 null"), Jobs.rows(1));
        LastValues last = new LastValues();
        last.m_iUserId = 1;
        last.m_fPesoValor = 61.5f;
        db.insertLastValues(last);
        assertEquals(61.5f, db.getLastValues(1).m_fPesoValor, 1e-4f);
        db.updateWidgetInfo(1, 3);
        assertEquals("Ana", db.getUserbyWidgt(3).getNombre());
    }

    @Test
    public void upgradeFromVersionsSixAndFive() {
        db.close();
        File path = context.getDatabasePath("control_peso");
        // Versions 6 and 5 have no user column and no user table. The upgrade yields a "Default"
        // user with id 0.
        for (int version : new int[] {6, 5}) {
            context.deleteDatabase("control_peso");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
            old.execSQL("create table pesos (_id integer primary key autoincrement, fecha date not null, "
                    + "peso float not null, porc_grasa float)");
            old.execSQL("insert into pesos (fecha, peso) values ('2020-01-05', 61.5)");
            old.setVersion(version);
            old.close();

            db = new DBAdapter(context).open();
            UserManager.getInstance().update(context);
            assertEquals("Default", UserManager.getInstance().getUser(0).getNombre());
            // The row from version 6 ends up under user 0, while the upgrade from version 5 keeps
            // no measurements.
            assertEquals(version == 6 ? Arrays.asList("2020-01-05 61.5 null") : Arrays.asList(), Jobs.rows(0));
            db.updateWidgetInfo(0, 3);
            assertEquals("Default", db.getUserbyWidgt(3).getNombre());
            // The adapter is closed each round so the file can be deleted, and it is reopened
            // after the loop for tearDown to close.
            db.close();
        }
        db = new DBAdapter(context).open();
    }
}
