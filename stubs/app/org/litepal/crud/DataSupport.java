// Stand-in for LitePal 1.x's org.litepal.crud.DataSupport (the library is not served by any registry): a
// small object store over android.database.sqlite. assets/litepal.xml names the database (<dbname>),
// its <version> and the model classes (<list><mapping class=".."/>); each class gets a table of its own
// name with an "id" primary key and one column per non-static, non-transient field of a plain type.
// Values always travel as SQL parameters.
package org.litepal.crud;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class DataSupport {

    private static final String ID = "id";

    private static Context sDbContext;
    private static SQLiteOpenHelper sHelper;

    /** Row id once this object is stored; 0 until its first save() inserts it. */
    protected long baseObjId;

    public static ClusterQuery where(String... conditions) {
        return new ClusterQuery(conditions);
    }

    /** Deletes the rows matching conditions (a where clause, then its arguments); returns how many. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return db().delete(modelClass.getSimpleName(), clause(conditions), args(conditions));
    }

    /** The first save inserts a row; later saves of the same object only update that row (a deleted one stays gone). */
    public boolean save() {
        try {
            ContentValues values = new ContentValues();
            for (Field f : columns(getClass())) {
                put(values, f.getName(), f.get(this));
            }
            SQLiteDatabase db = db();
            String table = getClass().getSimpleName();
            if (baseObjId > 0) {
                db.update(table, values, ID + " = ?", new String[]{String.valueOf(baseObjId)});
                return true;
            }
            long id = db.insert(table, null, values);
            if (id == -1) {
                return false;
            }
            setId(this, id);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    static <T> List<T> find(Class<T> modelClass, String[] conditions, String order, String limit) {
        List<T> list = new ArrayList<>();
        Cursor c = db().query(modelClass.getSimpleName(), null, clause(conditions), args(conditions), null, null, order, limit);
        try {
            List<Field> fields = columns(modelClass);
            java.lang.reflect.Constructor<T> ctor = modelClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            while (c.moveToNext()) {
                T item = ctor.newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i >= 0 && !c.isNull(i)) {
                        f.set(item, read(c, i, f.getType()));
                    }
                }
                setId(item, c.getLong(c.getColumnIndex(ID)));
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(modelClass + " can't be built from its table", e);
        } finally {
            c.close();
        }
        return list;
    }

    static int count(Class<?> modelClass, String[] conditions) {
        return (int) DatabaseUtils.queryNumEntries(db(), modelClass.getSimpleName(), clause(conditions), args(conditions));
    }

    /** The stored fields: declared ones up to DataSupport, not static or transient, of a plain type. */
    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> k = type; k != null && k != DataSupport.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                // Fields of any other type are skipped and get no column or table, unlike LitePal,
                // which maps fields of other model classes and their lists as associations.
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
                        && sqlType(f.getType()) != null && !ID.equalsIgnoreCase(f.getName())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == boolean.class || t == Boolean.class || t == java.util.Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class || t == char.class || t == Character.class) {
            return "TEXT";
        }
        return t == byte[].class ? "BLOB" : null;
    }

    private static void put(ContentValues v, String key, Object o) {
        if (o == null) {
            v.putNull(key);
        } else if (o instanceof Boolean) {
            v.put(key, (Boolean) o ? 1 : 0);
        } else if (o instanceof java.util.Date) {
            v.put(key, ((java.util.Date) o).getTime());
        } else if (o instanceof byte[]) {
            v.put(key, (byte[]) o);
        } else if (o instanceof Float || o instanceof Double) {
            v.put(key, ((Number) o).doubleValue());
        } else if (o instanceof Number) {
            v.put(key, ((Number) o).longValue());
        } else {
            v.put(key, o.toString());
        }
    }

    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        if (t == java.util.Date.class) return new java.util.Date(c.getLong(i));
        if (t == char.class || t == Character.class) return c.getString(i).charAt(0);
        if (t == byte[].class) return c.getBlob(i);
        return c.getString(i);
    }

    /** Keeps the row id, in the model's own "id" field too when it declares one. */
    private static void setId(Object item, long id) throws IllegalAccessException {
        ((DataSupport) item).baseObjId = id;
        for (Class<?> k = item.getClass(); k != DataSupport.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (ID.equalsIgnoreCase(f.getName()) && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.getType() == long.class || f.getType() == Long.class) f.set(item, id);
                    else if (f.getType() == int.class || f.getType() == Integer.class) f.set(item, (int) id);
                    return;
                }
            }
        }
    }

    /** Opened on first use from litepal.xml, and again if the application (and so its files) changed. */
    private static synchronized SQLiteDatabase db() {
        Context context = LitePalApplication.getContext();
        if (sHelper == null || sDbContext != context) {
            if (sHelper != null) {
                sHelper.close();
            }
            try (InputStream in = context.getAssets().open("litepal.xml")) {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                String name = value(doc, "dbname", "litepal");
                int version = Integer.parseInt(value(doc, "version", "1"));
                final List<String> creates = new ArrayList<>();
                NodeList mappings = doc.getElementsByTagName("mapping");
                for (int i = 0; i < mappings.getLength(); i++) {
                    Class<?> model = Class.forName(mappings.item(i).getAttributes().getNamedItem("class").getNodeValue());
                    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + model.getSimpleName()
                            + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
                    for (Field f : columns(model)) {
                        sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
                    }
                    creates.add(sql.append(')').toString());
                }
                sHelper = new SQLiteOpenHelper(context, name.endsWith(".db") ? name : name + ".db", null, version) {
                    @Override
                    public void onCreate(SQLiteDatabase db) {
                        for (String sql : creates) db.execSQL(sql);
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        // LitePal compares each table with its model on a version change, adding
                        // and dropping columns; this stub only creates missing tables, so a field
                        // added to a model whose table already exists gets no column.
                        onCreate(db);
                    }
                };
                sDbContext = context;
            } catch (Exception e) {
                throw new IllegalStateException("assets/litepal.xml can't be read", e);
            }
        }
        return sHelper.getWritableDatabase();
    }

    private static String value(Document doc, String tag, String def) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? def : nodes.item(0).getAttributes().getNamedItem("value").getNodeValue();
    }
}
