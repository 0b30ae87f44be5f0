/*
 * Keeps one module object per native library name, shared across the process through a static
 * concurrent map, and uses the JDK's internal PKCS#11 wrapper for info and slot queries.
 * getInstance resolves the library through JNA, with a fallback to a file under driver.folder or
 * the working directory, then creates or reuses the instance. libInitializePublic and
 * libFinalizePublic pair up through a reference count. An initialize at count 0 that finds the
 * slot list unreadable loads the JDK wrapper and an ExtraFunctionPointer for the same path. Only
 * the finalize that lowers the count from 1 to 0 calls C_Finalize.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.NativeLibrary;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class NativePKCS11 extends PKCS11 {

	private String path;
	private sun.security.pkcs11.wrapper.PKCS11 pkcs11Wrapper;

	private static final Logger LOGGER = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Keyed by NativeLibrary.getName(), not by the requested string, so requests that resolve to
	 * the same name share one instance.
	 */
	private static final Map<String,NativePKCS11> INSTANCES = new ConcurrentHashMap<String,NativePKCS11>();

	/**
	 * Counts libInitializePublic calls not yet matched by libFinalizePublic, plus one when the
	 * constructor met an already-initialized library. The two lib methods change it under the
	 * instance lock; getReferenceCount reads it without the lock.
	 */
	private int referenceCount = 0;

	/**
	 * Set only after this instance loaded the JDK wrapper itself. libFinalizePublic calls
	 * C_Finalize only while it is set.
	 */
	private boolean nativeInitialized = false;

	private ExtraFunctionPointer extraFunctionPointer;

	private boolean athena;

	/**
	 * Each entry maps a library name to a directory that JNA adds to that name's search path. A
	 * load that happens earlier is not affected. A null map is ignored.
	 */
	public static void addNativeLibraryPaths(Map<String,String> libraryPaths) {
		if (libraryPaths==null) return;
		for (Map.Entry<String,String> entry : libraryPaths.entrySet()) {
			NativeLibrary.addSearchPath(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * For example, if loading "x.so" by name fails and driver.folder is "/opt/d", the method tries
	 * /opt/d/x.so. With driver.folder unset, it resolves x.so against the working directory. If
	 * that file is missing, library stays null and the method throws UnsatisfiedLinkError.
	 */
	public static NativePKCS11 getInstance(String libraryName,boolean init) throws CapiPKCS11Exception, IOException {
		System.runFinalization();
		NativeLibrary library = null;
		try {
			library = loadPKCS11Library(libraryName);
		} catch(Throwable e) {
			LOGGER.info("Unable to load {}",libraryName);
			String fd = System.getProperty("driver.folder", "");
			File lib;
			if (fd.isEmpty()) {
				LOGGER.info("driver.folder is empty, try with embedded");
				lib = new File(new File(libraryName).getAbsolutePath());
			} else {
				LOGGER.info("Found {} {}, try with embedded","driver.folder",fd);
				lib = new File(fd + File.separator + libraryName);
			}
			if (lib.exists()) {
				LOGGER.info("Embedded lib {}",lib.getAbsolutePath());
				// A failure of this second load is not caught and goes to the caller.
				library = loadPKCS11Library(lib.getAbsolutePath());
			}
		}
		if (library==null) {
			throw new UnsatisfiedLinkError(libraryName);
		}
		String name = library.getName();
		// Checked twice, the second time under the map's lock, so that concurrent first calls for
		// one name create a single instance. The creating call returns here, since the constructor
		// already initialized when init is true.
		if (!INSTANCES.containsKey(name)) {
			synchronized (INSTANCES) {
				if (!INSTANCES.containsKey(name)) {
					NativePKCS11 pkcs11 = new NativePKCS11(library.getFile().getPath(),init);
					INSTANCES.put(name, pkcs11);
					return pkcs11;
				}
			}
		}
		// For a reused instance, each call with init true adds one reference, and each needs a
		// matching libFinalizePublic.
		NativePKCS11 pkcs11 = INSTANCES.get(name);
		if (init) {
			pkcs11.libInitializePublic();
		}
		return pkcs11;
	}

	private NativePKCS11(String path,boolean init) throws CapiPKCS11Exception, IOException {
		this.path = path;
		// Matched in any letter case anywhere in the resolved file path.
		if (path.toLowerCase().contains("asepkcs")) {
			athena = true;
		}
		if (init) {
			try {
				// libInitializePublic rewraps non-IO failures with only their message, so the
				// already-initialized case is recognised by message as well as by code.
				libInitializePublic();
			} catch (CapiPKCS11Exception e) {
				// 401 = CKR_CRYPTOKI_ALREADY_INITIALIZED
				if (e.getErrorCode()==401L || "CKR_CRYPTOKI_ALREADY_INITIALIZED".equals(e.getMessage())) {
					// The instance is still registered and returned, and counts as a reference
					// like any other.
					referenceCount++;
					return;
				}
				// Any other failure propagates, so getInstance throws before the instance reaches
				// INSTANCES.
				throw e;
			}
		}
	}

	/**
	 * Native state is loaded only when no reference is held and getSlotList fails. Each call that
	 * returns normally adds exactly one to referenceCount; a throw before the increment leaves it
	 * unchanged.
	 */
	public void libInitializePublic() throws CapiPKCS11Exception, IOException {
		synchronized (this) {
			long time = System.currentTimeMillis();
			if (referenceCount==0) {
				if (!isInitialized()) {
					LOGGER.debug("Call native libInitialize [START]");
					try {
						// omitInitialize is false, so the JDK wrapper itself calls the module's
						// C_Initialize.
						pkcs11Wrapper = sun.security.pkcs11.wrapper.PKCS11.getInstance(path,"C_GetFunctionList",null, false);
					} catch (IOException ioe) {
						throw ioe;
					} catch (Exception e) {
						throw new CapiPKCS11Exception(e.getMessage(), e);
					}
					extraFunctionPointer = new ExtraFunctionPointer(path);
					LOGGER.debug("Call native libInitialize [END in {} ms]",(System.currentTimeMillis()-time));
					nativeInitialized = true;
					// If the slot list is still unreadable, C_Initialize is tried through the
					// vendor binding. A non-zero result from that call is thrown before
					// referenceCount is incremented.
					if (!isInitialized()) {
						LOGGER.info("Non inizializzata reinizializzo");
						extraFunctionPointer.initialize(null);
					}
				} else {
					LOGGER.debug("Pkcs11 Already Intialized by Other Modules [END in {} ms]",(System.currentTimeMillis()-time));
				}
			} else {
				LOGGER.debug("Library already initialized");
			}
			referenceCount++;
		}
	}

	/**
	 * At count 0 this does nothing. Only the call that lowers the count from 1 to 0 finalizes. A
	 * C_Finalize failure is logged, not thrown, and the wrapper is dropped either way.
	 */
	public void libFinalizePublic() {
		synchronized (this) {
			long time = System.currentTimeMillis();
			if (referenceCount>0) {
				if (referenceCount==1) {
					LOGGER.debug("Call native libFinalize [START]");
					if (nativeInitialized) {
						try {
							pkcs11Wrapper.C_Finalize(null);
						} catch (Exception e) {
							LOGGER.error("Errore in fase di Finalize ",e);
						}
						pkcs11Wrapper = null;
						nativeInitialized = false;
					}
					LOGGER.debug("Call native libFinalize [END in {} ms]",(System.currentTimeMillis()-time));
				} else {
					LOGGER.debug("Library used by other reference");
				}
				referenceCount--;
			}
		}
	}

	/**
	 * Drops one reference, not all of them. With a count of 3, the library stays initialized until
	 * two more finalize calls.
	 */
	public void unloadLibrary() {
		try {
			libFinalizePublic();
		} catch (Exception e) {
		}
	}

	public int getReferenceCount() {
		return referenceCount;
	}

	public static int nativeInstancesCount() {
		return INSTANCES.size();
	}

	@Override
	public String getBridgeVersion() {
		return "7.0";
	}

	protected static NativeLibrary loadPKCS11Library(String libraryName) {
		return NativeLibrary.getInstance(libraryName);
	}

	/**
	 * Probes by listing all slots. Any failure, including a NullPointerException when no wrapper
	 * is loaded, counts as not initialized. Each probe builds a slot object for every slot.
	 */
	public boolean isInitialized() {
		boolean initialized = false;
		try {
			getSlotList(false);
			initialized = true;
		} catch (Exception e) {
			//Ignore the error
		}
		return initialized;
	}

	@Override
	public PKCS11Info getInfo() throws CapiPKCS11Exception {
		try {
			CK_INFO info = pkcs11Wrapper.C_GetInfo();
			return new NativePKCS11Info(info);
		} catch(PKCS11Exception pe){
			throw new CapiPKCS11Exception(pe.getMessage(), pe, pe.getErrorCode());
		} catch(Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public PKCS11Slot[] getSlotList(boolean tokenPresent) throws CapiPKCS11Exception {
		try {
			// A slot whose NativePKCS11Slot construction throws is logged and left out, so the
			// result can be shorter than the native list. Only a failure of C_GetSlotList itself
			// is thrown.
			long[] slots = pkcs11Wrapper.C_GetSlotList(tokenPresent);
			List<PKCS11Slot> result = new ArrayList<PKCS11Slot>();
			for (int i=0;i<slots.length;i++) {
				try {
					result.add(new NativePKCS11Slot(this, slots[i]));
				} catch (Exception e) {
					LOGGER.error("Error Get Slot Info {}, slot skipped",slots[i],e);
				}
			}
			return result.toArray(new PKCS11Slot[result.size()]);
		} catch(PKCS11Exception pe){
			throw new CapiPKCS11Exception(pe.getMessage(), pe, pe.getErrorCode());
		} catch(Exception e) {
			throw new CapiPKCS11Exception(e.getMessage(), e);
		}
	}

	@Override
	public PKCS11Slot waitForSlotEvent(boolean block) throws CapiPKCS11Exception {
		throw new UnsupportedOperationException();
	}

	/**
	 * Null before the first load and after libFinalizePublic drops it.
	 */
	final sun.security.pkcs11.wrapper.PKCS11 getWrapper() {
		return pkcs11Wrapper;
	}

	public ExtraFunctionPointer getExtraFunctionPointer() {
		return extraFunctionPointer;
	}

	public void setExtraFunctionPointer(ExtraFunctionPointer extraFunctionPointer) {
		this.extraFunctionPointer = extraFunctionPointer;
	}

	public boolean isMiddlewareAthena() {
		return athena;
	}

	public void setMiddlewareAthena(boolean athena) {
		this.athena = athena;
	}
}
