package it.sellatec.pkcs11.nat.jna;

import com.sun.jna.Structure;

import java.util.Collections;
import java.util.List;

/**
 * The 152-byte PIN-rules block the Athena middleware's C_Control exchanges; its layout is the
 * middleware's, so it is passed as raw bytes.
 */
public class PINsComplexityStruct extends Structure {

	public byte[] data = new byte[152];

	@Override
	protected List<String> getFieldOrder() {
		return Collections.singletonList("data");
	}
}
