package it.garnotix.myapplication.p2p_send;

import it.garnotix.myapplication.dto.P2PDTO;

/**
 * The outcomes of a P2P send request.
 */
public interface P2PSender {

    void taskFailedWithException(Exception e);

    void connectionFailedWithHttpStatusCode(int httpStatusCode);

    void taskFailedWithError(P2PDTO p2PDTO);

    void P2PSendTaskCompletedWithResult(P2PDTO p2PDTO);
}
