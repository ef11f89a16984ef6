/*
 * Keeps SoapboxMetadata rows keyed by id and exposes them to RxJava callers through the
 * SoapboxStore methods. Writes rethrow any SQLException as a RuntimeException, while reads fall
 * back to null or an empty list. Each store write goes through updateOrInsert, which looks the row
 * up by id and then inserts or updates it. The Rx wrappers defer that work until subscription, so
 * it runs on the subscribing thread.
 */
package com.elnovik.database;

import android.content.Context;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.j256.ormlite.dao.Dao;
import com.elnovik.model.SoapboxMetadata;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides correct access to the soapbox metadata table for CRUD operations
 */

public class SoapboxDBAdapter implements SoapboxStore {

	private static OrmDatabaseHelper helper;
	private static SoapboxDBAdapter instance;

	public static SoapboxDBAdapter getInstance(Context ctx) {
		if (instance == null) {
			instance = new SoapboxDBAdapter(ctx.getApplicationContext());

		}
		return instance;
	}


	/**
	 * Each construction replaces the static helper shared by all instances.
	 */
	public SoapboxDBAdapter(Context ctx) {
		helper = new OrmDatabaseHelper(ctx.getApplicationContext());
	}


	private OrmDatabaseHelper getHelper() {
		return helper;
	}

	public void insert(SoapboxMetadata metadata) {
		try {
			getHelper().getSoapboxMetadataDao().create(metadata);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	public void update(SoapboxMetadata metadata) {
		try {
			getHelper().getSoapboxMetadataDao().update(metadata);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Nullable
	public SoapboxMetadata get(int id) {
		SoapboxMetadata metadata = null;
		try {
			Dao<SoapboxMetadata, Integer> dao = getHelper().getSoapboxMetadataDao();
			metadata = dao.queryForId(id);
		} catch (SQLException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		return metadata;
	}

	public List<SoapboxMetadata> getAll() {
		Dao<SoapboxMetadata, Integer> mDao = getHelper().getSoapboxMetadataDao();
		List<SoapboxMetadata> list;
		try {
			list = mDao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
			list = new ArrayList<>();
		}
		return list;
	}

	/**
	 * get also returns null when the lookup fails, so a failed query leads to an insert. For an
	 * existing id, update rewrites every field of the row.
	 */
	public void updateOrInsert(SoapboxMetadata metadata) {
		if (get(metadata.id) == null) {
			insert(metadata);
		} else {
			update(metadata);
		}
	}

	public void updateOrInsertAll(List<SoapboxMetadata> metadatas) {
		for (int i = 0; i < metadatas.size(); i++) {
			SoapboxMetadata metadata = metadatas.get(i);
			if (get(metadata.id) == null) {
				insert(metadata);
			} else {
				update(metadata);
			}
		}
	}

	@Override
	public Observable<List<SoapboxMetadata>> getMetadatas() {
		return Observable.fromCallable(() -> getAll());
	}

	/**
	 * Builds a new record, passing serverId, status and type to the constructor in that order, and
	 * stores it through updateOrInsert, replacing any stored row with the same id.
	 */
	@Override
	public Completable setStatus(long serverId, int type, int status) {
		return Completable.fromAction(() -> {
			updateOrInsert(new SoapboxMetadata(serverId, status, type));
		});
	}

	@Override
	public Completable setVotedOption(SoapboxMetadata metadata) {
		return Completable.fromAction(() -> {
			// A failed write is rethrown inside, so the Completable ends with the error.
			updateOrInsert(metadata);
		});
	}

	@Override
	public Completable setReadToken(SoapboxMetadata metadata) {
		return Completable.fromAction(() -> {
			updateOrInsert(metadata);
		});
	}
}
