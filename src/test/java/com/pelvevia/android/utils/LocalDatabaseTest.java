/*
 * Exercises the app's SQLite helpers directly, with no screen involved: the bundled car database,
 * the region tables, the per-user card wallet and the offline fuel logs. Each test opens a
 * database through its manager and passes the handle to an operations object. The wallet and fuel
 * operations take the current user from the static CbbConfig.user, so tests switch that field to
 * act as different users.
 */
package com.pelvevia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvevia.android.Harness;
import com.pelvevia.android.entity.CarBrand;
import com.pelvevia.android.entity.CarSpecs;
import com.pelvevia.android.entity.Oil;
import com.pelvevia.android.entity.Region;
import com.pelvevia.android.entity.User;
import com.pelvevia.android.entity.UserCard;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The local databases the app ships and keeps: car models, regions, the card wallet and offline fuel logs. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        // Harness.backend is called as in the other tests, though its result is not kept.
        Harness.backend();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the car database and returns its handle; the manager itself is not kept.
     */
    private SQLiteDatabase carDb() {
        CarDBManager dbm = new CarDBManager(app);
        dbm.openDatabase();
        return dbm.getDatabase();
    }

    private static User user(long id) {
        User user = new User();
        user.setUserId(id);
        return user;
    }

    /**
     * Runs a one-argument count query and returns column 0 of its first row.
     */
    private static int count(SQLiteDatabase db, String sql, String arg) {
        Cursor c = db.rawQuery(sql, new String[] { arg });
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void theBundledCarDatabaseIsCurrentAndListsBrandsSeriesAndModels() {
        SQLiteDatabase db = carDb();
        CarSQLOperateImpl car = new CarSQLOperateImpl();
        // The bundled car database is expected at version 6.
        assertEquals(6, car.getVersionn(db));
        SQLOperateImpl sql = new SQLOperateImpl();
        List<CarBrand> brands = sql.findCarBrand(db);
        // Brands come back ordered by first letter, so the first one is an A brand.
        assertEquals("A", brands.get(0).getBfirstletter());
        int brandId = brands.get(0).getBrandId();
        int seriesId = sql.findByCarBrandId(db, brandId).get(0).getSeriesId();
        List<CarSpecs> specs = sql.findByCarSeriesId(db, seriesId);
        // Models of a series come newest year first: the first yearname sorts at or after the last
        // one.
        assertTrue(specs.get(0).getYearname().compareTo(specs.get(specs.size() - 1).getYearname()) >= 0);
        // The count helper on CarSpecs by seriesId must agree with the length of the list.
        assertEquals(specs.size(), sql.getCountByCarBrandId(db, "CarSpecs", "seriesId", seriesId));
    }

    @Test
    public void aBrandChangeFromTheServerReachesEveryTableBelowIt() throws Exception {
        SQLiteDatabase db = carDb();
        CarSQLOperateImpl car = new CarSQLOperateImpl();
        JSONObject brand = new JSONObject().put("brandId", 9).put("brandName", "测试").put("bfirstletter", "C");
        car.insert(db, new JSONObject().put("tableName", "CarBrands").put("carBrands", brand));
        // The series JSON uses the key serieId while the table column is seriesId; the count below
        // shows the insert maps one onto the other.
        JSONObject series = new JSONObject().put("serieId", 99).put("serieName", "测一").put("sfirstletter", "C");
        car.insert(db, new JSONObject().put("tableName", "CarSeries").put("carBrands", brand).put("carSeries", series));
        assertEquals(1, count(db, "select count(*) from CarSeries where seriesId = ?", "99"));

        brand.put("brandName", "改名");
        car.update(db, new JSONObject().put("tableName", "CarBrands").put("carBrands", brand));
        // Renaming the brand also rewrites brandName in its series rows.
        assertEquals(1, count(db, "select count(*) from CarSeries where brandName = ?", "改名"));

        car.delete(db, new JSONObject().put("tableName", "CarBrands").put("carBrands", brand));
        // Deleting the brand removes its series rows as well as the brand row.
        assertEquals(0, count(db, "select count(*) from CarSeries where brandId = ?", "9"));
        assertEquals(0, count(db, "select count(*) from CarBrands where brandId = ?", "9"));
    }

    @Test
    public void regionsAreFoundByParentNameAndId() {
        DBManager dbm = new DBManager(app);
        dbm.openDatabase();
        SQLiteDatabase db = dbm.getDatabase();
        SQLOperateImpl sql = new SQLOperateImpl();
        // Provinces are the regions whose parent id is "0".
        List<Region> provinces = sql.findByParentId(db, "0");
        assertTrue(provinces.size() >= 3);
        Region beijing = sql.findByName(db, "北京市");
        // Regions carry the plate prefix used in car numbers, 京 for 北京市.
        assertEquals("京", beijing.getPlateNumPrefix());
        assertEquals("北京市", sql.findById(db, beijing.getRegionId()).getName());
        assertFalse(sql.findByParentId(db, beijing.getRegionId()).isEmpty());
        dbm.closeDatabase();
    }

    @Test
    public void cardsAndTheWalletLockBelongToTheirOwnUser() {
        DBManager dbm = new DBManager(app);
        dbm.openDatabase();
        SQLiteDatabase db = dbm.getDatabase();
        SQLOperateImpl sql = new SQLOperateImpl();
        // addMyCard and setLock take the owner from CbbConfig.user, not from the card or an
        // argument.
        CbbConfig.user = user(501);
        UserCard card = new UserCard();
        card.setName("驾驶证");
        card.setImage("/card/1.png");
        sql.addMyCard(db, card);
        sql.setLock(db, true);
        CbbConfig.user = user(502);
        assertTrue(sql.findCards(db, 502).isEmpty());
        assertFalse(sql.isLock(db, 502));
        // Unlocking while user 502 is current leaves the lock of user 501 set.
        sql.setLock(db, false);
        assertTrue(sql.isLock(db, 501));
        assertEquals("驾驶证", sql.findCards(db, 501).get(0).getName());
        sql.removeMyCard(db, sql.findCards(db, 501).get(0));
        assertTrue(sql.findCards(db, 501).isEmpty());
        dbm.closeDatabase();
    }

    @Test
    public void offlineFuelLogsAreKeptPerUser() {
        OilDBManager dbm = new OilDBManager(app);
        dbm.openDatabase();
        SQLiteDatabase db = dbm.getDatabase();
        OilSQLOperateImpl oil = new OilSQLOperateImpl();
        CbbConfig.user = user(601);
        // A fuel log stores its params JSON as given and reads it back as the same string.
        oil.addOil(db, "{\"oilNum\":40}");
        List<Oil> mine = oil.getOilList(db);
        assertEquals(1, mine.size());
        oil.updateOil(db, "{\"oilNum\":45}", mine.get(0).getId());
        assertEquals("{\"oilNum\":45}", oil.getOilList(db).get(0).getParams());
        // Switching the current user hides the log of user 601; it is still there once 601 is
        // current again.
        CbbConfig.user = user(602);
        assertTrue(oil.getOilList(db).isEmpty());
        CbbConfig.user = user(601);
        oil.deleteOil(db, mine.get(0).getId());
        assertTrue(oil.getOilList(db).isEmpty());
    }
}
