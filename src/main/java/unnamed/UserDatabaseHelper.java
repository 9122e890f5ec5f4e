/*
 * prepareDatabase makes the user database file ready before use. It opens the file once to learn
 * its stored version, walks an older file forward through chained migration steps, and copies the
 * asset file in when no file could be opened. openUserDatabase then opens a separate handle, kept
 * in a field and released by close together with the helper's own. onCreate and onUpgrade are
 * empty, so the schema comes only from the asset file and these steps. prepareDatabase should
 * therefore run before anything opens the database through this helper.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.belroto.meb.GlobalVariables;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps the user database as a file in the app's databases folder, the one SQLiteOpenHelper opens: a first run copies it from assets, and
 * older files are upgraded step by step to version 16.
 */
public final class UserDatabaseHelper extends SQLiteOpenHelper
{   
    /**
     * databaseExists fills this in as a side effect, and each migration step advances it. It holds
     * the file's version, not the helper's target.
     */
    private int version = 0;
    private static String TAG = "DatabaseHelper";
    private static String databaseFileName = "UserDatabaseAndroid.sql";
    // The folder SQLiteOpenHelper opens the database in (Context.getDatabasePath), so the file
    // prepared here is the one it then opens.
    private final String databaseDir;
    private SQLiteDatabase database;
    private final Context context;

    public UserDatabaseHelper(Context context)
    {
        // The target version 16 matches the version where the last migration step in
        // prepareDatabase stops.
        super(context, databaseFileName, null, 16);
        this.context = context;
        // The parent folder of the path the helper uses for this name, with a separator appended
        // so the file name can be concatenated.
        this.databaseDir = context.getDatabasePath(databaseFileName).getParent() + java.io.File.separator;
    }

    /**
     * Adds the column only when columnExists reports it missing, so rerunning a step on a partly
     * upgraded file does not fail on a duplicate column. Values are spliced into the SQL as given.
     * For example, ("users", "sharp_mode", "integer", "0") runs ALTER TABLE users ADD sharp_mode
     * integer DEFAULT 0, and "NULL" gives DEFAULT NULL.
     */
    private void addDatabaseColumn(final String tabelName, final String columnName, final String type, final String defaultValue, final SQLiteDatabase db)
    {
       String message = "before addDatabaseColumn column exist: " + columnExists(columnName, tabelName, db);
       GlobalVariables.logDebug();
       
       if(!columnExists(columnName, tabelName, db))
       {
           db.execSQL("ALTER TABLE " + tabelName + " ADD " + columnName + " " + type + " DEFAULT "
                   + defaultValue);
           message = "addDatabaseColumn success: " + columnExists(columnName, tabelName, db);
           GlobalVariables.logDebug();
       }
    }

    /**
     * Tests by selecting the column, so a missing column or table makes rawQuery throw, which is
     * reported as false. LIMIT 0,1 asks for at most one row from offset 0. The cursor still
     * carries the column names when the table is empty.
     */
    private static boolean columnExists(final String columnName, final String tableName, final SQLiteDatabase db)
    {
        try
        {
            /*
             * Query 1 row
             */
            final String query = "SELECT " + columnName + " FROM " + tableName
                    + " LIMIT 0,1";
            GlobalVariables.logDebug();
            final Cursor c = db.rawQuery(query, null);

            /*
             * getColumnIndex() will return the index of the column
             */
            GlobalVariables.logDebug();
            final boolean exists = c.getColumnIndex(columnName) != -1;
            c.close();
            return exists;

        }
        catch (Exception e)
        {
            GlobalVariables.logDebug();
            return false;
        }
    }

    /**
     * A file that opens counts as existing, and its version is recorded. An open that throws
     * SQLiteException means no usable file. Each call reopens the file, so the second call in
     * prepareDatabase sees the result of the migrations.
     */
    private boolean databaseExists()
    {
        SQLiteDatabase checkDB = null;
        GlobalVariables.logDebug();
        try
        {
            checkDB = SQLiteDatabase.openDatabase(databaseDir + databaseFileName, null, 16);
        }
        catch (SQLiteException e)
        {
            // database doesn't exist yet.
            GlobalVariables.logDebug();
        }
        if (checkDB != null)
        {
            version = checkDB.getVersion();
            GlobalVariables.logDebug();
            checkDB.close();
        }
        return checkDB != null ? true : false;
    }

    /**
     * Overwrites the database file with the asset of the same name, 1024 bytes at a time.
     */
    private void copyDatabaseFromAssets() throws IOException
    {
        GlobalVariables.logDebug();
        InputStream myInput = context.getAssets().open(databaseFileName);
        // Path to the just created empty db
        GlobalVariables.logInfo();
        String outFileName = databaseDir + databaseFileName;
        GlobalVariables.logInfo();
        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);
        GlobalVariables.logInfo();
        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0)
        {
            myOutput.write(buffer, 0, length);
        }
        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public final void prepareDatabase()
    {
        GlobalVariables.logDebug();
        boolean dbExist = databaseExists();
        GlobalVariables.logDebug();

        if (dbExist)
        {
            SQLiteDatabase db;
            GlobalVariables.logDebug();
            // A file already at version 16 or above skips every step.
            if (16 > version)
            {
                GlobalVariables.logVerbose();

                db = SQLiteDatabase.openDatabase(databaseDir + databaseFileName, null, 16);
                // The steps are plain ifs in ascending order, and each sets version to where the
                // next step starts, so one call carries a file all the way up. For example,
                // version 9 runs the steps for 9 through 15 and ends at 16. setVersion after every
                // step stores the progress in the file. A file stored as 0 matches none of the
                // steps.
                if (version == 1)
                {
                    GlobalVariables.logInfo();
                    db.execSQL("DROP TABLE IF EXISTS android_metadata");
                    version = 2;
                    db.setVersion(version);
                }
                // Versions 2 to 7 move straight to 8 with no schema change.
                if (version >= 2 && version < 8)
                {
                    version = 8;
                    db.setVersion(version);
                }
                if (version == 8)
                {
                    GlobalVariables.logInfo();
                    // Dropping first lets the create succeed when the table already exists, and it
                    // discards any rows the table held.
                    db.execSQL("DROP TABLE IF EXISTS collections");
                    String createCollections = "CREATE TABLE collections " +
                            "(collection_id integer NOT NULL PRIMARY KEY AUTOINCREMENT," +
                            "user_name text NOT NULL," +
                            "collection_name text NOT NULL DEFAULT \"my new collection\"," +
                            "CONSTRAINT fk_user_name FOREIGN KEY (user_name)" +
                            " REFERENCES users (user_name) ON DELETE CASCADE ON UPDATE CASCADE)";
                    db.execSQL(createCollections);
                    addDatabaseColumn("mybooks", "collection_id", "integer", "0", db);
                    version = 9;
                    db.setVersion(version);
                }
                if (version == 9)
                {
                    GlobalVariables.logInfo();
                    addDatabaseColumn("users", "sharp_mode", "integer", "0", db);
                    version = 10;
                    db.setVersion(version);
                }
                if (version == 10)
                {
                    GlobalVariables.logInfo();
                    addDatabaseColumn("users", "bundleType", "integer", "NULL", db);
                    version = 11;
                    db.setVersion(version);
                }
                if (version == 11)
                {
                    GlobalVariables.logInfo();
                    addDatabaseColumn("mybooks", "related_book", "text", "NULL", db);
                    addDatabaseColumn("mybooks", "related_score", "text", "NULL", db);
                    version = 12;
                    db.setVersion(version);
                }
                if (version == 12)
                {
                    GlobalVariables.logInfo();
                    addDatabaseColumn("users", "orientation", "integer", "0", db);
                    version = 13;
                    db.setVersion(version);
                }

                if (version == 13)
                {
                    GlobalVariables.logInfo();

                    addDatabaseColumn("users", "showFilter", "integer", "0", db);
                    addDatabaseColumn("mybooks", "subs_id", "integer", "NULL", db);
                    addDatabaseColumn("mybooks", "subs_name", "text", "NULL", db);

                    // add wishlist table
                    db.execSQL("DROP TABLE IF EXISTS wishlist");

                    // user_name and book_id together form the key, so each user can list a given
                    // book only once.
                    db.execSQL("CREATE TABLE wishlist "
                            + "(user_name Varchar(100,0) NOT NULL,"
                            + "book_id integer NOT NULL,"
                            + "naiin_id Varchar,"
                            + "book_name Varchar(255,0),"
                            + "author Varchar(255,0),"
                            + "publisher_id integer,"
                            + "publisher_name Varchar(255,0),"
                            + "category_id Smallint,"
                            + "category_name Varchar,"
                            + "has_struct Boolean,"
                            + "file_type Varchar,"
                            + "add_date Varchar,"
                            + "PRIMARY KEY(user_name,book_id))");
                    
                    addDatabaseColumn("mybooks", "book_id_offset", "integer", "0", db);

                    version = 14;
                    db.setVersion(version);
                }

                if (version == 14)
                {
                    GlobalVariables.logInfo();

                    // Existing users rows get -1 in show_as_list.
                    addDatabaseColumn("users", "show_as_list", "integer", "-1", db);

                    version = 15;
                    db.setVersion(version);
                }
                
                if (version == 15)
                {
                    GlobalVariables.logInfo();

                    addDatabaseColumn("users", "device_token", "text", "NULL", db);
                    addDatabaseColumn("mybooks", "invert_read_direction", "integer", "0", db);

                    version = 16;
                    db.setVersion(version);
                }
                
                db.close();
            }
            else
            {
                db = SQLiteDatabase.openDatabase(databaseDir + databaseFileName, null, 16);
                String message = "mybook:related_score " + columnExists("related_score", "mybooks", db);
                GlobalVariables.logInfo();
                db.close();
            }

        }
        // Checked again after migrating. A file that opened above still opens, so the asset copy
        // happens only when no file could be opened at all.
        if (!databaseExists())
        {
            GlobalVariables.logDebug();
            // Opening through the helper creates the databases folder and an empty file. Closing
            // releases that file before the copy overwrites it.
            this.getReadableDatabase();
            this.close();
            try
            {
                copyDatabaseFromAssets();
            }
            catch (IOException e)
            {
                // The IOException becomes an unchecked Error, so a failed copy ends the call
                // instead of returning without a database.
                throw new Error("Error copying database");
            }
        }

        GlobalVariables.logDebug();
    }

    /**
     * Call this after prepareDatabase. The handle goes into the field that close() closes.
     */
    public final void openUserDatabase()
    {
        GlobalVariables.logDebug();
        database = SQLiteDatabase.openDatabase(databaseDir + databaseFileName, null, 16);
    }

    @Override
    public final synchronized void close()
    {
        if (database != null)
            database.close();
        super.close();
    }

    /**
     * Left empty, so a file created through the helper gets no tables. copyDatabaseFromAssets
     * supplies them.
     */
    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        GlobalVariables.logDebug();
    }

    /**
     * Left empty because prepareDatabase does the upgrades. It reads the stored version before the
     * helper would stamp 16 on the file.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        GlobalVariables.logDebug();
    }
}
