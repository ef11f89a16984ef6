package com.elnovik.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.elnovik.model.Clusters;
import com.elnovik.model.CommentMetadata;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.Images;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.model.Source;
import com.elnovik.model.Topic;
import com.elnovik.utilities.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Opens the ElnoVikDb.sqlite schema through ORMLite and hands out one cached DAO per table.
 * Schema version 13; raise it together with a matching step in onUpgrade.
 */
public class OrmDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "ElnoVikDb.sqlite";
	/**
	 * Any time you make changes to your database objects, you may have to
	 * increase the database version.
	 * */
	private static final int DATABASE_VERSION = 13;

	// the DAO object we use to access the Clusters table
	private Dao<Clusters, Integer> clustersDao = null;

	// the DAO object we use to access the RelatedItems table
	private Dao<RelatedItems, Integer> relatedItemDao = null;

	// the DAO object we use to access the Images table
	private Dao<Images, Integer> imagesDao = null;

	// the DAO object we use to access the Topic table
	private Dao<Topic, Integer> topicDao = null;

	// the DAO object we use to access the Source table
	private Dao<Source, Integer> sourceDao = null;

	// the DAO object we use to access the ItemMetadata table
	private Dao<ItemMetadata, Integer> readNewsDao = null;

    /**
     * Cached DAO for CommentMetadata, null until getCommentMetadataDao succeeds; the two fields
     * below follow the same lazy rule.
     */
    private Dao<CommentMetadata, Integer> commentMetadataDao = null;

	private Dao<SoapboxMetadata, Integer> soapboxMetadataDao = null;

	private Dao<EngagementMetadata, Integer> engagementsDao = null;

	/**
	 * The base helper calls onCreate when the file is missing and onUpgrade when the stored
	 * version is below DATABASE_VERSION.
	 */
	public OrmDatabaseHelper(Context context) {
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@VisibleForTesting
	public OrmDatabaseHelper(Context context, String databaseName, int databaseVersion) {
		super(context.getApplicationContext(), databaseName, null, databaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// The tables are created one at a time in this order. A checked java.sql.SQLException is
		// only printed, so creation stops at the failing table, while the unchecked android
		// SQLException is logged and rethrown.
		try {
			TableUtils.createTable(connectionSource, Clusters.class);
			TableUtils.createTable(connectionSource, RelatedItems.class);
			TableUtils.createTable(connectionSource, Images.class);
			TableUtils.createTable(connectionSource, Topic.class);
			TableUtils.createTable(connectionSource, ItemMetadata.class);
			TableUtils.createTable(connectionSource, Source.class);
			TableUtils.createTable(connectionSource, CommentMetadata.class);
			TableUtils.createTable(connectionSource, EngagementMetadata.class);
			TableUtils.createTable(connectionSource, SoapboxMetadata.class);
		} catch (SQLException e) {
			Log.e(OrmDatabaseHelper.class.getName(), "Can't create database",
					e);
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			LogUtils.LOGI("Database", String.format("Upgrade %d %d", oldVersion, newVersion));
			// Statements from the steps below are only collected here and executed in step order
			// after every step has been checked. The version 13 renames are the exception: they
			// run at once, before any collected statement.
			List<String> allSql = new ArrayList<>();
			// Each step runs when the stored version is below its number, oldest first. For
			// oldVersion 4 the steps for 5, 6, 10, 11, 12 and 13 apply, and versions 7 to 9 add
			// nothing.
			if(oldVersion<2) {
				allSql.add("alter table RelatedItems add column `isReadLater` INTEGER");
			}

			if (oldVersion < 3) {
				try {
					allSql.addAll(TableUtils.getCreateTableStatements(connectionSource, Source.class));

			} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
			}
			if (oldVersion < 4) {
				// These statements still name ReadNews because the rename to ItemMetadata is
				// queued later, in the version 6 step, after its activeTag column.
				allSql.add("alter table ReadNews add column `locale` STRING default ''");
				allSql.add("alter table Topic add column `locale` STRING default ''");
			}
			if (oldVersion < 5) {
				try {
					allSql.addAll(TableUtils.getCreateTableStatements(connectionSource, CommentMetadata.class));

			} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
			}
			if (oldVersion < 6) {
				allSql.add("alter table ReadNews add column `activeTag` STRING default ''");
				allSql.add("alter table ReadNews rename to ItemMetadata");
			}
			if (oldVersion < 10) {
				allSql.add("alter table Topic add column `followed` INTEGER");
			}
			if (oldVersion < 11) {
				// For oldVersion 8 this queues the SoapboxMetadata create and the alter that adds
				// type. For oldVersion 3 the alter is skipped because the version 5 create
				// statements are already in the same list.
				try {
					allSql.addAll(TableUtils.getCreateTableStatements(connectionSource, SoapboxMetadata.class));
					// A CommentMetadata table created by the version 5 step already has the column.
					if (oldVersion >= 5) {
						allSql.add("alter table CommentMetadata add column `type` INTEGER");
					}
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
			}
			if (oldVersion < 12) {
				allSql.add("alter table RelatedItems add column `proprietaryContent` INTEGER");
			}

			if (oldVersion < 13){
				// Runs immediately instead of through allSql, and renames only the tables that
				// sqlite_master lists, so a database without them passes through unchanged.
				maybeRenameTurkishTables(db);
			}

			// Runs one statement at a time. A failure stops the remaining statements, is reported
			// below and rethrown, so the upgrade is rolled back and runs again on the next open.
			for (String sql : allSql) {
				db.execSQL(sql);
			}

			// Must follow the loop, because the type column, or the whole CommentMetadata table,
			// only exists once the collected statements have run. It sets type to 0 on every row;
			// for oldVersion below 5 the table is new and empty, so nothing changes.
			if (oldVersion < 11) {
				db.execSQL("UPDATE COMMENTMETADATA set type = " + String.valueOf(0));
			}

		} catch (SQLException e) {
			Log.e(OrmDatabaseHelper.class.getName(), "exception during onUpgrade", e);
			Crashlytics.setInt("oldVersion", oldVersion);
			Crashlytics.setInt("newVersion", newVersion);
			Crashlytics.logException(e);
			throw e;
		}


	}

	/**
	 * Maps each table name holding the dotless ı to its plain lowercase form; the three renames
	 * are independent, so HashMap iteration order does not matter.
	 */
	private void maybeRenameTurkishTables(SQLiteDatabase db) {
		HashMap<String, String> faultyNamesMap = new HashMap<>(3);
		faultyNamesMap.put("ıtemmetadata", "itemmetadata");
		faultyNamesMap.put("ımages", "images");
		faultyNamesMap.put("relatedıtems", "relateditems");
		fixRename(db, faultyNamesMap);
	}

	@VisibleForTesting
	public void fixRename(SQLiteDatabase db, HashMap<String, String> faultyNamesMap) {
		Set<String> faultyNames = faultyNamesMap.keySet();
		for (String faulty : faultyNames) {
			boolean exists = isTableExists(db, faulty);
			if (exists) {
				try {
					db.execSQL(String.format("alter table %1$s rename to %2$s", faulty, faultyNamesMap.get(faulty)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@VisibleForTesting
	public boolean isTableExists(SQLiteDatabase db, String faulty) {
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{faulty});
			if (cursor.getCount() > 0) {
				exists = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
		}
		return exists;
	}

	/**
	 * The first successful getDao result is kept and reused. If getDao throws, the error is
	 * printed, null is returned, and the next call tries again; every getter below works the same
	 * way.
	 */
	public Dao<Clusters, Integer> getClustersDao() {
		if (null == clustersDao) {
			try {
				clustersDao = getDao(Clusters.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return clustersDao;
	}

	public Dao<RelatedItems, Integer> getRelatedItemsDao() {
		if (null == relatedItemDao) {
			try {
				relatedItemDao = getDao(RelatedItems.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return relatedItemDao;
	}

	public Dao<Images, Integer> getImagesDao() {
		if (null == imagesDao) {
			try {
				imagesDao = getDao(Images.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return imagesDao;
	}

	public Dao<Topic, Integer> getTopicDao() {
		if (null == topicDao) {
			try {
				topicDao = getDao(Topic.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return topicDao;
	}

	public Dao<Source, Integer> getSourceDao() {
		if (null == sourceDao) {
			try {
				sourceDao = getDao(Source.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return sourceDao;
	}


	public Dao<ItemMetadata, Integer> getItemMetadataDao() {
		if (null == readNewsDao) {
			try {
				readNewsDao = getDao(ItemMetadata.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return readNewsDao;
	}

	public Dao<SoapboxMetadata, Integer> getSoapboxMetadataDao() {
		if (null == soapboxMetadataDao) {
			try {
				soapboxMetadataDao = getDao(SoapboxMetadata.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return soapboxMetadataDao;
	}

    public Dao<CommentMetadata, Integer> getCommentMetadataDao() {
        if (null == commentMetadataDao) {
            try {
                commentMetadataDao = getDao(CommentMetadata.class);
            } catch (java.sql.SQLException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return commentMetadataDao;
    }

	public Dao<EngagementMetadata, Integer> getEngagementMetadataDao() {
		if (null == engagementsDao) {
			try {
				engagementsDao = getDao(EngagementMetadata.class);
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}
		return engagementsDao;
	}



	/**
	 * Drops and recreates the clusters, related items, images, topic and item metadata tables.
	 * */
	public void dropAllDao() {
		// All five drops finish before any create, and dropTable's ignore-errors flag keeps a
		// missing table from stopping the rest. Source, CommentMetadata, EngagementMetadata and
		// SoapboxMetadata keep their rows.
		try {

			TableUtils.dropTable(this.getConnectionSource(), Clusters.class, true);
			TableUtils.dropTable(this.getConnectionSource(), RelatedItems.class, true);
			TableUtils.dropTable(this.getConnectionSource(), Images.class, true);
			TableUtils.dropTable(this.getConnectionSource(), Topic.class, true);
			TableUtils.dropTable(this.getConnectionSource(), ItemMetadata.class, true);

			TableUtils.createTable(this.getConnectionSource(), Clusters.class);
			TableUtils.createTable(this.getConnectionSource(), RelatedItems.class);
			TableUtils.createTable(this.getConnectionSource(), Images.class);
			TableUtils.createTable(this.getConnectionSource(), Topic.class);
			TableUtils.createTable(this.getConnectionSource(), ItemMetadata.class);

		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops and recreates the clusters, related items and images tables.
	 * */
	public void dropClusterDao() {
		try {

			TableUtils.dropTable(this.getConnectionSource(), Clusters.class, true);
			TableUtils.dropTable(this.getConnectionSource(), RelatedItems.class, true);
			TableUtils.dropTable(this.getConnectionSource(), Images.class, true);

			TableUtils.createTable(this.getConnectionSource(), Clusters.class);
			TableUtils.createTable(this.getConnectionSource(), RelatedItems.class);
			TableUtils.createTable(this.getConnectionSource(), Images.class);

		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}

	public long getDatabaseSize() {
		Cursor c = this.getReadableDatabase().rawQuery("pragma page_size;", null);
		long pageSize = 0;
		if (c.moveToFirst()) {
			pageSize = c.getLong(0);
			c.close();
		}
		long pageCount = 0;
		c = this.getReadableDatabase().rawQuery("pragma page_count;", null);
		if (c.moveToFirst()) {
			pageCount = c.getLong(0);
			c.close();
		}
		c.close();
		return pageSize * pageCount;
	}

    @Override
    public ConnectionSource getConnectionSource() {
        return super.getConnectionSource();
    }
}
