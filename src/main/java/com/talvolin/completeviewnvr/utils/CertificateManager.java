/*
 * A lazily created single instance that loads and saves the trusted-certificate keystore as a
 * PKCS12 file named "trusted.p12" under a settable directory, using the "BC" provider and an empty
 * password. Loading creates an empty store and saves it when the file is absent. Each successful
 * save also publishes the store to CVServer.trustedCertificateStore, where the secure HTTP clients
 * in Camera read it. setStorePath must be called before loading or saving, because the default
 * directory is an empty path.
 */
package com.talvolin.completeviewnvr.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

public class CertificateManager {
	private static CertificateManager m_instance;
	/**
	 * An empty path until setStorePath is called.
	 */
	private File m_storePath = new File("");
	
	private CertificateManager() {
	}
	
	public static CertificateManager getInstance() {
		if (m_instance == null)
			m_instance = new CertificateManager();
		
		return m_instance;
	}
	
	public void setStorePath(File storePath) {
		m_storePath = storePath;
	}
	
	public KeyStore loadTrustedCertificateStore() {
		KeyStore trustedCertificateStore = null;
		
		try {
			// If the "BC" provider or PKCS12 type is unavailable, the exception is swallowed and
			// the method returns null.
			trustedCertificateStore = KeyStore.getInstance("PKCS12", "BC");
		} catch (Exception ex) {}
		
		if (trustedCertificateStore != null) {
			
			File trustedCertificateStoreFile = new File(m_storePath, "trusted.p12");
			
			if (!trustedCertificateStoreFile.exists()) {
				try {
					// load(null, null) initialises an empty store, which is then written to disk
					// and published; the result of that save is ignored, so the empty store is
					// returned even if the write fails.
					trustedCertificateStore.load(null, null);
				} catch (Exception ex) { return null; }
				
				saveTrustedCertificateStore(trustedCertificateStore);
			}
			else {
				FileInputStream fis = null;
				
				try {
					fis = new FileInputStream(trustedCertificateStoreFile);
				} catch (Exception e) { return null; }
				
				try {
					// The store is read with an empty password, matching the empty password used
					// by saveTrustedCertificateStore.
					trustedCertificateStore.load(fis, new char[0]);
				} catch (Exception e) { return null; }
				finally {
					// The stream is closed whether or not load succeeded.
					try { fis.close(); } catch (Exception e) { }
				}
			}
		}
		
		return trustedCertificateStore;
	}
	
	public boolean saveTrustedCertificateStore(KeyStore trustedCertificateStore) {
		try {
			// Creates the directory if needed; its result is ignored, and a missing directory
			// surfaces as an exception on the next line.
			m_storePath.mkdirs();
			
			FileOutputStream fos;
			File trustedCertificateStoreFile = new File(m_storePath, "trusted.p12");
			fos = new FileOutputStream(trustedCertificateStoreFile);
			trustedCertificateStore.store(fos, new char[0]);
			fos.close();
		} catch (Exception ex) { return false; }
		
		// Reached only after the file has been written, so the global store changes only on a
		// successful save.
		CVServer.trustedCertificateStore = trustedCertificateStore;
        
        return true;
	}
}
