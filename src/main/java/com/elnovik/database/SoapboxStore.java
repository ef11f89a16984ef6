package com.elnovik.database;

import com.elnovik.model.SoapboxMetadata;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * Persistence of the current user's per-entry soapbox state (votes, reports, poll tokens).
 */
public interface SoapboxStore {

    Observable<List<SoapboxMetadata>> getMetadatas();

    Completable setStatus(long serverId, int type, int status);

    Completable setVotedOption(SoapboxMetadata metadata);

    Completable setReadToken(SoapboxMetadata metadata);
}
