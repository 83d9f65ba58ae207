package com.selmevik.utils.digestlist;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import com.selmevik.workflowfornuix.worker.utils.Hash;
import com.selmevik.workflowfornuix.worker.utils.Md5Hash;

/**
 * The worker's MD5 hash with the digest-list members. The hash code is taken from the current
 * bytes on every call, because the digest-list readers reuse one instance over a read buffer.
 */
public class MD5Hash extends Md5Hash {

	public MD5Hash(byte[] data) {
		super(data);
	}

	public MD5Hash(String md5Hex) throws DecoderException {
		super(Hex.decodeHex(md5Hex.toCharArray()));
	}

	public byte[] getByteArray() {
		return getBytes();
	}

	@Override
	public int hashCode() {
		return new Hash(getBytes()).hashCode();
	}
}
