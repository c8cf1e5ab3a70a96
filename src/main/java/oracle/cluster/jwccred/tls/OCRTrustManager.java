/*
 * Builds an in-memory JKS trust store from the certificates held in the cluster credential store,
 * and lets BaseX509TrustManager trust it. Each init reads the credential store again, so a new
 * instance created after a trust entry is added trusts that entry too.
 */
package oracle.cluster.jwccred.tls;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.util.Map;

import oracle.cluster.jwccred.common.StoreException;
import oracle.cluster.jwccred.seckeys.CRSKeytool;
import oracle.cluster.jwccred.seckeys.CRSSecurityKeyManager;

/**
 * Trusts the certificates that the cluster keeps as trust entries, as they are when init runs.
 */
public class OCRTrustManager extends BaseX509TrustManager {

	public OCRTrustManager() {
	}

	@Override
	protected KeyStore getTrustStore() throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance( "JKS" );
		// Loading with null initializes an empty store, which KeyStore requires before setEntry.
		store.load( null, null );
		try {
			for ( Map.Entry<String, TrustedCertificateEntry> entry : new CRSSecurityKeyManager( CRSKeytool.CLUSTER_ROOT_DOMAIN )
					.getKeyEntriesFromCredStore( CRSKeytool.TRUSTSTORE_DOMAIN, TrustedCertificateEntry.class ).entrySet() ) {
				// Trusted certificate entries take no protection parameter, so null is passed.
				store.setEntry( entry.getKey(), entry.getValue(), null );
			}
		} catch ( StoreException e ) {
			// Wrapping as KeyStoreException lets BaseX509TrustManager.init report it as
			// KeyManagementException.
			throw new KeyStoreException( e.getMessage(), e );
		}
		return store;
	}
}
