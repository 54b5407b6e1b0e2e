/*
 * Configures the Realm database for the data center. initialize registers Realm with the
 * application context and installs a default configuration with the file name, schema version 3
 * and a migration. The migration upgrades older files one step at a time. Going from version 1
 * creates the DBSelfieAndFingerPrint table, and at version 2 it adds that table's uploadRetryCount
 * column. Any Realm instance opened without its own configuration uses these settings, so
 * initialize must run first.
 */
package com.pelvivio.aps.onsite.datacenter.db;

import android.content.Context;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class DataCenterDBManager {

    private static final String SCHEMA_NAME = "dataCenter.realm";

    private static final int SCHEMA_VERSION = 3;

    private static DataCenterDBManager sInstance = new DataCenterDBManager();

    RealmMigration migration = new RealmMigration() {
        @Override
        public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
            RealmSchema schema = realm.getSchema();
            if (oldVersion == 1) {
                schema.create("DBSelfieAndFingerPrint")
                        .addField("registrationId", long.class, FieldAttribute.PRIMARY_KEY)
                        .addField("HeadShoot", String.class)
                        .addField("FingerPrint", String.class)
                        .addField("upload", boolean.class)
                        .addField("modifyTime", Date.class)
                        .addField("uploadTime", Date.class);
                // Raising oldVersion lets a version 1 file fall through to the version 2 step in
                // the same run, so going from 1 to 3 creates the table and then adds the retry
                // column.
                oldVersion++;
            }

            if (oldVersion == 2){
                RealmObjectSchema selfieAndFingerPrint = schema.get("DBSelfieAndFingerPrint");
                // The hasField check keeps this step from failing when the column already exists.
                if (!selfieAndFingerPrint.hasField("uploadRetryCount")) {
                    selfieAndFingerPrint.addField("uploadRetryCount", int.class);
                }
            }

        }
    };

    public static DataCenterDBManager getInstance() {
        return sInstance;
    }

    public void initialize(Context applicationContext) {
        Realm.init(applicationContext);

        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.name(SCHEMA_NAME);
        builder.schemaVersion(SCHEMA_VERSION);
        builder.migration(migration);

        RealmConfiguration realmConfiguration = builder.build();
        Realm.setDefaultConfiguration(realmConfiguration);
    }
}
