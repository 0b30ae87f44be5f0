/*
 * Calls vendor PKCS#11 functions of one native library through two JNA bindings with the same
 * method list, one using the default calling convention and one using stdcall. The constructor
 * loads the bindings. initialize then keeps only the binding whose C_Initialize call did not
 * throw. Every other method chooses a binding by testing stdCallLibrary for null and passes its
 * arguments through unchanged. It returns the native return code as it is, so callers must check
 * it themselves.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.win32.StdCallLibrary;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.nat.jna.PINsComplexityStruct;
import it.sellatec.vol.utils.Constants;

import org.slf4j.Logger;

/**
 * Calls PKCS#11 vendor entry points that the JDK wrapper does not expose. The library is bound
 * with the default calling convention and, on Windows only, also with stdcall. Each wrapper method
 * uses whichever binding is left after initialize.
 */
public class ExtraFunctionPointer {

	/**
	 * Written to only at debug level, when the stdcall attempt in initialize throws.
	 */
	private static final Logger LOGGER = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Default-convention binding. initialize sets it to null when the stdcall call returns, and
	 * after that no wrapper reads it.
	 */
	private ExtraFunctionPointerInternal internalLibrary;
	/**
	 * Stdcall binding. It is null from the start off Windows, and initialize sets it to null when
	 * the stdcall call throws. Whether it is null is the only test the wrappers use to choose a
	 * binding.
	 */
	private ExtraFunctionPointerStdInternal stdCallLibrary;

	/**
	 * The bindings are created up front; stdcall only where that convention exists (Windows), as
	 * JNA refuses it elsewhere. Which convention actually works is first learned by the call made
	 * in initialize.
	 */
	public ExtraFunctionPointer(String pathLibrary) {
		if (Platform.isWindows()) {
			stdCallLibrary = Native.load(pathLibrary, ExtraFunctionPointerStdInternal.class);
		}
		// JNA looks up each function by name on its first call, so a symbol the library lacks
		// shows up as an error at that call, not during loading.
		internalLibrary = Native.load(pathLibrary, ExtraFunctionPointerInternal.class);
	}

	/**
	 * Returns 0 only when C_Initialize reports success. Any other code is thrown inside a
	 * CapiPKCS11Exception that carries the code.
	 */
	final int initialize(Pointer pReserved) throws CapiPKCS11Exception{
		int rcode=0;
		try {
			// Stdcall is tried first where it is bound (Windows); elsewhere it is null and the call
			// falls to the catch. On success the default binding is dropped, so every later call
			// goes through stdcall.
			rcode = stdCallLibrary.C_Initialize(null);
			// This line runs only when the stdcall call returned without throwing. So a non-zero
			// rcode from stdcall still drops the default binding and is never retried with it.
			internalLibrary = null;
		} catch(Throwable e) {
			// Cleared before the fallback, so the wrappers use the default binding from here on,
			// even if the fallback call itself throws.
			stdCallLibrary=null;
			LOGGER.debug("Error initializing ExtraFunctionPointer stdcall, try with default");
			LOGGER.debug(e.getMessage());
			// Nothing catches a throw here, so it goes to the caller and the rcode check below
			// does not run.
			rcode = internalLibrary.C_Initialize(null); 
		}
		// For example, a return of 401, which NativePKCS11 names CKR_CRYPTOKI_ALREADY_INITIALIZED,
		// is thrown here rather than treated as success.
		if (rcode==0) {
			return 0;
		}
		throw new CapiPKCS11Exception(rcode);
	}

	final NativeLong setPIN(NativeLong hSession,byte pOldPin[],NativeLong ulOldLen,byte pNewPin[],NativeLong ulNewLen) {
		// Dispatch rule shared by all wrappers below: use stdcall while it is still set, otherwise
		// the default binding. Before initialize has run both are set on Windows, so stdcall is
		// used there; elsewhere only the default binding exists.
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_SetPIN(hSession, pOldPin, ulOldLen, pNewPin, ulNewLen);
		}
		return internalLibrary.C_SetPIN(hSession, pOldPin, ulOldLen, pNewPin, ulNewLen);
	}

	final NativeLong initPIN(NativeLong hSession,byte pPin[],NativeLong ulPinLen) {
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_InitPIN(hSession,pPin,ulPinLen);
		}
		return internalLibrary.C_InitPIN(hSession,pPin,ulPinLen);
	}


	/**
	 * The NativeLong returned is the status code, and the size goes into pulSize.
	 * NativePKCS11Object.size reads pulSize only after a return of 0.
	 */
	final NativeLong getObjectSize(NativeLong hSession,NativeLong hObject,LongByReference pulSize){
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_GetObjectSize(hSession,hObject,pulSize);
		}
		return internalLibrary.C_GetObjectSize(hSession,hObject,pulSize);
	}

	/**
	 * pValue is an array the caller allocates. pulValueLen is passed by reference so that the
	 * native function can write a length back into it.
	 */
	final NativeLong getTokenParam(NativeLong hSession,byte pType[],NativeLong ulTypeLen, byte pValue[], LongByReference pulValueLen){
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_GetTokenParam(hSession,pType,ulTypeLen,pValue,pulValueLen);
		}
		return internalLibrary.C_GetTokenParam(hSession,pType,ulTypeLen,pValue,pulValueLen);
	}

	final NativeLong setTokenParam(NativeLong hSession,byte pType[],NativeLong ulTypeLen,byte pValue[],NativeLong ulValueLen){
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_SetTokenParam(hSession,pType,ulTypeLen,pValue,ulValueLen);
		}
		return internalLibrary.C_SetTokenParam(hSession,pType,ulTypeLen,pValue,ulValueLen);
	}

	/**
	 * This and the seven-argument overload both call the exported C_InitPIN4. JNA picks the
	 * declaration by its Java signature, so this form pushes five arguments and the other pushes
	 * the two option bytes as well.
	 */
	final NativeLong initPIN4(NativeLong hSession, byte pAdminPin[],NativeLong ulAdminPinLen,byte pNewUserPin[],NativeLong ulUserPinLen){
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_InitPIN4(hSession,pAdminPin,ulAdminPinLen,pNewUserPin,ulUserPinLen);
		}
		return internalLibrary.C_InitPIN4(hSession,pAdminPin,ulAdminPinLen,pNewUserPin,ulUserPinLen);
	}

	final NativeLong setPIN4(NativeLong hSession,byte pUserPin[],NativeLong ulUserPinLen,byte pAdminPin[],NativeLong ulAdminPinLen){
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_SetPIN4(hSession,pUserPin,ulUserPinLen,pAdminPin,ulAdminPinLen);
		}
		return internalLibrary.C_SetPIN4(hSession,pUserPin,ulUserPinLen,pAdminPin,ulAdminPinLen);
	}

	/**
	 * option1 and option2 are passed as single native bytes after the user PIN length.
	 */
	final NativeLong initPIN4(NativeLong hSession,byte pAdminPin[],NativeLong ulAdminPinLen,byte pNewUserPin[],NativeLong ulUserPinLen,byte option1,byte option2) {
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_InitPIN4(hSession,pAdminPin,ulAdminPinLen,pNewUserPin,ulUserPinLen,option1,option2);
		}
		return internalLibrary.C_InitPIN4(hSession,pAdminPin,ulAdminPinLen,pNewUserPin,ulUserPinLen,option1,option2);
	}

	/**
	 * JNA writes the Structure to native memory before the call and reads it back afterwards, so
	 * fields the native side changes can be seen in struct on return. pNumRetry can also be
	 * written.
	 */
	final int control(NativeLong hSession,NativeLong lCommand,PINsComplexityStruct struct,IntByReference pNumRetry){
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_Control(hSession,lCommand,struct,pNumRetry);
		}
		return internalLibrary.C_Control(hSession,lCommand,struct,pNumRetry);
	}

	/**
	 * This overload passes a raw byte array instead of a structure. The return is a Java int, as
	 * with C_Initialize, so it is read as 32 bits on every platform.
	 */
	final int control(NativeLong hSession,NativeLong lCommand,byte pCommand[],IntByReference pNumRetry){
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_Control(hSession,lCommand,pCommand,pNumRetry);
		}
		return internalLibrary.C_Control(hSession,lCommand,pCommand,pNumRetry);
	}

	/**
	 * JNA turns the String into a NUL-terminated native char string using its configured encoding.
	 * Note that the command comes first here, before the session handle.
	 */
	final int control2(String lCommand,NativeLong hSession,byte pCommand[],IntByReference pNumRetry) {
		if (stdCallLibrary!=null) {
			return stdCallLibrary.C_Control2(lCommand, hSession, pCommand, pNumRetry);
		}
		return internalLibrary.C_Control2(lCommand, hSession, pCommand, pNumRetry);
	}

	/**
	 * Must declare the same methods as ExtraFunctionPointerInternal, because each wrapper calls
	 * the same method on whichever binding is set.
	 */
	public interface ExtraFunctionPointerStdInternal extends StdCallLibrary {

		int C_Initialize(Pointer pReserved);

		NativeLong C_SetPIN(NativeLong hSession,byte pOldPin[],NativeLong ulOldLen,byte pNewPin[],NativeLong ulNewLen);

		NativeLong C_InitPIN(NativeLong hSession,byte pPin[],NativeLong ulPinLen);
		
		NativeLong C_GetObjectSize(NativeLong hSession,NativeLong hObject,LongByReference pulSize);

		NativeLong C_GetTokenParam(NativeLong hSession,byte pType[],NativeLong ulTypeLen, byte pValue[], LongByReference pulValueLen);

		NativeLong C_SetTokenParam(NativeLong hSession,byte pType[],NativeLong ulTypeLen,byte pValue[],NativeLong ulValueLen);

		NativeLong C_InitPIN4(NativeLong hSession,byte pAdminPin[],NativeLong ulAdminPinLen,byte pNewUserPin[],NativeLong ulUserPinLen);

		NativeLong C_SetPIN4(NativeLong hSession,byte pUserPin[],NativeLong ulUserPinLen,byte pAdminPin[],NativeLong ulAdminPinLen);

		NativeLong C_InitPIN4(NativeLong hSession,byte pAdminPin[],NativeLong ulAdminPinLen,byte pNewUserPin[],NativeLong ulUserPinLen,byte option1,byte option2);

		int C_Control(NativeLong hSession,NativeLong lCommand,PINsComplexityStruct struct,IntByReference pNumRetry);

		int C_Control(NativeLong hSession,NativeLong lCommand,byte pCommand[],IntByReference pNumRetry);

		int C_Control2(String lCommand,NativeLong hSession,byte pCommand[],IntByReference pNumRetry);
	}

	/**
	 * Default-convention twin of ExtraFunctionPointerStdInternal. JNA sizes NativeLong to the
	 * platform's C long: 32 bits on Windows and 64 bits on 64-bit Unix-like systems.
	 */
	public interface ExtraFunctionPointerInternal extends Library {


		int C_Initialize(Pointer pReserved);

		NativeLong C_SetPIN(NativeLong hSession,byte pOldPin[],NativeLong ulOldLen,byte pNewPin[],NativeLong ulNewLen);

		NativeLong C_InitPIN(NativeLong hSession,byte pPin[],NativeLong ulPinLen);
		
		NativeLong C_GetObjectSize(NativeLong hSession,NativeLong hObject,LongByReference pulSize);

		NativeLong C_GetTokenParam(NativeLong hSession,byte pType[],NativeLong ulTypeLen, byte pValue[], LongByReference pulValueLen);

		NativeLong C_SetTokenParam(NativeLong hSession,byte pType[],NativeLong ulTypeLen,byte pValue[],NativeLong ulValueLen);

		NativeLong C_InitPIN4(NativeLong hSession,byte pAdminPin[],NativeLong ulAdminPinLen,byte pNewUserPin[],NativeLong ulUserPinLen);

		NativeLong C_SetPIN4(NativeLong hSession,byte pUserPin[],NativeLong ulUserPinLen,byte pAdminPin[],NativeLong ulAdminPinLen);

		NativeLong C_InitPIN4(NativeLong hSession,byte pAdminPin[],NativeLong ulAdminPinLen,byte pNewUserPin[],NativeLong ulUserPinLen,byte option1,byte option2);

		int C_Control(NativeLong hSession,NativeLong lCommand,PINsComplexityStruct struct,IntByReference pNumRetry);

		int C_Control(NativeLong hSession,NativeLong lCommand,byte pCommand[],IntByReference pNumRetry);

		int C_Control2(String lCommand,NativeLong hSession,byte pCommand[],IntByReference pNumRetry);

	}

}
