/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto), which can't be had
 * here. Written for this project from its callers; it is not the maker's code. It encrypts with
 * the JDK's AES in CTR mode under a key kept in a key file.
 */
package com.norbevia.accman.jcam.crypto;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gives cipher streams for the query cache file. Each encrypted stream starts with a random IV;
 * CTR is a stream mode, so a flushed stream has written all its data. The key file is named by
 * the system property below, by default ../configuration/MCServer.key, and is created with a
 * random key on first use.
 */
public class CAMCryptoFactory
{
	public static final String KEY_FILE_PROPERTY = "com.norbevia.accman.jcam.crypto.keyfile";
	public static final String DEFAULT_KEY_FILE = "../configuration/MCServer.key";

	private static final String TRANSFORMATION = "AES/CTR/NoPadding";
	private static final int IV_LENGTH = 16;

	private SecretKeySpec key = null;

	public CipherOutputStream createEncryptingOutputStream(OutputStream out) throws CAMCryptoException
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			out.write(iv);
			return new CipherOutputStream(out, cipher);
		}
		catch (Exception e)
		{
			throw new CAMCryptoException("Error creating encrypting stream: " + e.getMessage(), e);
		}
	}

	public CipherInputStream createDecryptingInputStream(InputStream in) throws CAMCryptoException
	{
		try
		{
			byte[] iv = new byte[IV_LENGTH];
			new DataInputStream(in).readFully(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(iv));
			return new CipherInputStream(in, cipher);
		}
		catch (Exception e)
		{
			throw new CAMCryptoException("Error creating decrypting stream: " + e.getMessage(), e);
		}
	}

	private synchronized SecretKeySpec getKey() throws Exception
	{
		if (null == key)
		{
			File keyFile = new File(System.getProperty(KEY_FILE_PROPERTY, DEFAULT_KEY_FILE));
			byte[] raw;
			if (keyFile.exists())
			{
				raw = new byte[(int) keyFile.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(keyFile));
				try
				{
					in.readFully(raw);
				}
				finally
				{
					in.close();
				}
			}
			else
			{
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(128);
				raw = generator.generateKey().getEncoded();
				FileOutputStream out = new FileOutputStream(keyFile);
				try
				{
					out.write(raw);
				}
				finally
				{
					out.close();
				}
			}
			key = new SecretKeySpec(raw, "AES");
		}
		return key;
	}
}
