/*
 * Holds this user's RSA key pair and a cache of friends' RSA public keys. It moves them between
 * memory, a key table reached through KeyDao, and the PKCS#1 byte and Base64 forms exchanged as
 * strings. Own keys are stored under "mypubkey" and "myprikey" after passing through
 * CryptoFacade.decrypt, and readAllKeysFromDb recovers them with CryptoFacade.encrypt, so these
 * two calls must stay paired. Friend keys are stored under the account id as a string, transformed
 * by LocalCrypto with the current user id. That id is saved in the record's keySize and handed
 * back on reading. Getters reload all keys from the table when a key is missing in memory.
 */
package app.crypto;

import android.content.Context;
import android.util.Base64;

import app.telvivex.db.KeyDao;
import app.session.UserSession;
import app.crypto2.LocalCrypto;
import j.a.a.g.crypto.CryptoFacade;
import app.util.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.pkcs.PrivateKeyInfo;
import org.spongycastle.asn1.pkcs.RSAPublicKey;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

public class KeyManager {
	/**
	 * Cache of friend public keys, keyed by String.valueOf(accountId). The synchronized methods
	 * guard access to it, and readAllKeysFromDb clears and refills it.
	 */
	public Map<String, PublicKey> friendKeys = null;
	
	public PublicKey myPublicKey;
	
	public PrivateKey myPrivateKey;
	
	public KeyManager(){
		friendKeys = new HashMap<String, PublicKey>();
	}
	
	
	/**
	 * Replaces the stored own private key. The PKCS#8 encoding is transformed by
	 * CryptoFacade.decrypt, any existing "myprikey" record is deleted, and the result is inserted
	 * with keySize 0, with one retry on failure. Returns false when the transform yields null or
	 * both inserts fail.
	 */
	public boolean saveMyPrivateKey( Context context ) {

		byte[] encodedPkcs8 = this.myPrivateKey.getEncoded();
		
		CryptoFacade oCryptoFacade = new CryptoFacade();
		byte[] oDecPrivateKey = oCryptoFacade.decrypt(encodedPkcs8);

		boolean isSuccess = false;
		if( null != oDecPrivateKey )
		{
			int countTimes = KeyDao.countKeys("myprikey", context);
			if (countTimes > 0)
			{
				//Then del it.
				KeyDao.deleteKey("myprikey", context);
			}

			KeyRecord kr = new KeyRecord();
			kr.keySize = 0;
			kr.encryptedKey = oDecPrivateKey;

			// db add
			isSuccess = KeyDao.insertKey("myprikey", kr, context);
			if (!isSuccess)
			{
				Logger.logError("addMyPriKeyToDB", "add failed!");
				Logger.logInfo("addMyPriKeyToDB", "try add again, ret:" +
					(isSuccess = KeyDao.insertKey("myprikey", kr, context)));
			}
		}

		return isSuccess;
	}
	
	/**
	 * Follows the same replace-and-retry sequence as saveMyPrivateKey, storing the X.509 encoding
	 * of the own public key under "mypubkey".
	 */
	public boolean saveMyPublicKey( Context context )
	{
		byte[] encodedPk = this.myPublicKey.getEncoded();
			
		CryptoFacade oCryptoFacade = new CryptoFacade();
		byte[] oDecPublicKey = oCryptoFacade.decrypt(encodedPk);
		boolean isSuccess = false;

		if( null != oDecPublicKey )
		{
			//计算指定键对应的记录个数
			int countTimes = KeyDao.countKeys("mypubkey", context);
			if (countTimes > 0)
			{
				//Then del it.
				KeyDao.deleteKey("mypubkey", context);
			}

			KeyRecord kr = new KeyRecord();
			kr.keySize = 0;
			kr.encryptedKey = oDecPublicKey;

			isSuccess = KeyDao.insertKey("mypubkey", kr, context);
			if (!isSuccess)
			{
				Logger.logError("addMyPubKeyToDB", "add failed!");
				Logger.logInfo("addMyPubKeyToDB", "try add again, ret:" +
					(isSuccess = KeyDao.insertKey("mypubkey", kr, context)));
			}
		}	
		
		return isSuccess;
	}	
	
	/**
	 * Writes the friend's X.509 key to the table only and leaves the in-memory cache untouched, so
	 * callers need cachePublicKey or a reload to see it. keySize records the current user id,
	 * which readAllKeysFromDb passes back to LocalCrypto.decryptBytes.
	 */
	public void storeFriendPubKey( final long accountId, final PublicKey publicKey, final Context context )
	{
		byte[] encoded = publicKey.getEncoded();	
		int currentUserId = UserSession.getInstance().getCurrentUserId();
		
		LocalCrypto oFacade = new LocalCrypto();
		byte[] oDecPublicKey = oFacade.encryptBytes(encoded, currentUserId);

		if( null != oDecPublicKey )
		{
			//计算指定键对应的记录个数
			int countTimes = KeyDao.countKeys(String.valueOf(accountId), context);
			if (countTimes > 0)
			{
				KeyDao.deleteKey(String.valueOf(accountId), context);
			}

			KeyRecord kr = new KeyRecord();
			kr.keySize = currentUserId;
			kr.encryptedKey = oDecPublicKey;

			KeyDao.insertKey(String.valueOf(accountId), kr, context);
		}
	}

	/**
	 * Works the same as storeFriendPubKey, except that the record goes through
	 * KeyDao.insertRecommendedKey.
	 */
	public void storeFriendPubKeyRaw( final long accountId, final PublicKey publicKey, final Context context )
	{
		byte[] encoded = publicKey.getEncoded();
		int currentUserId = UserSession.getInstance().getCurrentUserId();

		LocalCrypto oFacade = new LocalCrypto();
		byte[] oDecPublicKey = oFacade.encryptBytes(encoded, currentUserId);

		if( null != oDecPublicKey )
		{
			//计算指定键对应的记录个数
			int countTimes = KeyDao.countKeys(String.valueOf(accountId), context);
			if (countTimes > 0)
			{
				KeyDao.deleteKey(String.valueOf(accountId), context);
			}

			KeyRecord kr = new KeyRecord();
			kr.keySize = currentUserId;
			kr.encryptedKey = oDecPublicKey;

			KeyDao.insertRecommendedKey(String.valueOf(accountId), kr, context);
		}
	}

	/**
	 * Overwrites any key already cached for the account. The table is not touched.
	 */
	public synchronized void cachePublicKey( final long accountId, PublicKey key ){
		this.friendKeys.put(String.valueOf(accountId), key);
	}
	
	/**
	 * Removes only the table record; evictPublicKey is the matching call for the cache.
	 */
	public void deleteFriendPubKey(long accountID, Context context){
		KeyDao.deleteKey(String.valueOf(accountID), context);
	}
	
	public synchronized void evictPublicKey( long user_id ){
		this.friendKeys.remove(String.valueOf(user_id));
	}
	
	public void deleteMyKeys(Context context){
		KeyDao.deleteKey("mypubkey", context);
		
		KeyDao.deleteKey("myprikey", context);
	}
		
	/**
	 * Drops the cached friend keys and the own key pair.
	 */
	public void clear( ){
		// Affects memory only. The table keeps its records, so a later getter call reloads them.
		this.friendKeys.clear();
		this.myPublicKey = null;
		this.myPrivateKey = null;
	}



	/**
	 * Creates the pair in memory only; saveMyPublicKey and saveMyPrivateKey persist it. keylen is
	 * the RSA modulus size in bits.
	 */
	public boolean generateKeyPair( int keylen, Context context) {
		KeyPairGenerator kpg = null;
		try {
			kpg = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		kpg.initialize(keylen);
		KeyPair kp = kpg.genKeyPair();
		this.myPublicKey = kp.getPublic();
		this.myPrivateKey = kp.getPrivate();
		return true;
	}
	
	//获取好友的Public key
	public synchronized PublicKey getFriendPublicKey(long accountId){
		if( null == this.friendKeys )
		{
			Logger.logWarn("getFriendsPubKeyDBString", "keyChain == null, reInitKeyManager");
			reloadKeys(UserSession.getInstance().getAppContext());
		}

		PublicKey x509PubKey = null;		
		x509PubKey = this.friendKeys.get(String.valueOf(accountId));					
		if( null == x509PubKey )
		{
			Logger.logWarn("getFriendsPubKeyDBString", "x509PubKey from keyChain == null, reInitKeyManager");
			reloadKeys(UserSession.getInstance().getAppContext());
			x509PubKey = this.friendKeys.get(String.valueOf(accountId));	
		}
		
		return x509PubKey;
	}
	
	/**
	 * Unwraps the X.509 SubjectPublicKeyInfo to its inner PKCS#1 RSAPublicKey DER and
	 * Base64-encodes it without line breaks, the form decodePublicKey reads back. Returns an empty
	 * string when no key is known or parsing fails.
	 */
	public String getFriendPubKeyString(long accountId){
		PublicKey publicKey = this.getFriendPublicKey(accountId);
		if( null == publicKey )
			return "";

		byte[] encoded = publicKey.getEncoded();					
		SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo( ASN1Sequence.getInstance(encoded) );
		String strPublicKeyFromServer = "";
		try{
			ASN1Primitive asn1Obj = publicKeyInfo.parsePublicKey();
			strPublicKeyFromServer = Base64.encodeToString( asn1Obj.getEncoded(), 
					Base64.NO_WRAP);
		}catch( IOException e){
			Logger.logError("getFriendsPubKeyServerString", "error: " + e.getMessage());
		}
		
		return strPublicKeyFromServer;
	}

	/**
	 * Returns the inner PKCS#1 RSAPrivateKey DER taken from the PKCS#8 encoding, the form
	 * parsePkcs1PrivateKey accepts. Returns null when no private key exists even after a reload,
	 * or when parsing fails.
	 */
	public byte[] getMyPrivateKeyEncoded()
	{
		if( null == this.myPrivateKey )
		{
			Logger.logWarn("getMyPubKeyServerString", "myPublicKey == null, reInitKeyManager");
			reloadKeys(UserSession.getInstance().getAppContext());
		}

		if( null == this.myPrivateKey )
			return null;

		byte[] encoded = myPrivateKey.getEncoded();
		PrivateKeyInfo privatekeyInfo = new PrivateKeyInfo( ASN1Sequence.getInstance(encoded) );
		privatekeyInfo = PrivateKeyInfo.getInstance(encoded);

		encoded = null;
		try{
			ASN1Encodable asn1Obj = privatekeyInfo.parsePrivateKey();
			encoded = asn1Obj.toASN1Primitive().getEncoded();
		}catch( IOException e){
			e.printStackTrace();
		}

		return encoded;
	}

	/**
	 * Public-key counterpart of getMyPrivateKeyEncoded: returns the PKCS#1 RSAPublicKey DER from
	 * the X.509 encoding, or null when the key is absent or cannot be parsed.
	 */
	public byte[] getMyPublicKeyEncoded()
	{
		if( null == this.myPublicKey )
		{
			Logger.logWarn("getMyPubKeyServerString", "myPublicKey == null, reInitKeyManager");
			reloadKeys(UserSession.getInstance().getAppContext());
		}

		if( null == this.myPublicKey )
			return null;

		byte[] encoded = myPublicKey.getEncoded();
		SubjectPublicKeyInfo publicKeyInfo = new SubjectPublicKeyInfo(ASN1Sequence.getInstance(encoded));
		byte[] encodedPublicKey = null;
		try{
			ASN1Primitive asn1Obj = publicKeyInfo.parsePublicKey();
			encodedPublicKey = asn1Obj.getEncoded();
		}catch( IOException e){
			e.printStackTrace();
		}

		return encodedPublicKey;
	}

	public String getMyPublicKeyString()
	{
		String strPublicKeyFromServer = "";

		byte[] encodedPublicKey = this.getMyPublicKeyEncoded();
		if( encodedPublicKey != null )
			strPublicKeyFromServer = Base64.encodeToString( encodedPublicKey, Base64.NO_WRAP );

		return strPublicKeyFromServer;
	}
	
	/**
	 * Expects Base64 of a PKCS#1 RSAPublicKey DER, not X.509. Returns null if the decoded bytes do
	 * not parse.
	 */
	public PublicKey decodePublicKey(String pubkeyString){
		byte[] keyBytes = Base64.decode( pubkeyString, Base64.NO_WRAP );
		return parsePkcs1PublicKey(keyBytes);
	}
	
	/** Converts PKCS8-format encoded bytes into a PrivateKey instance. */ 
    public PrivateKey parsePrivateKey(byte[] pkcs8Key) { 
        // Any failure, such as a malformed encoding, is printed and yields null; parsePublicKey
        // below behaves the same way.
        try { 
            KeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Key); 
            KeyFactory keyFactory = KeyFactory.getInstance("RSA"); 
            return keyFactory.generatePrivate(keySpec); 
        } catch (Exception e) { 
            e.printStackTrace(); 
        }
        return null; 
    } 
    
    /** Converts X509-format encoded bytes into a PublicKey instance. */ 
    public PublicKey parsePublicKey(byte[] X509Key) { 
        try { 
            KeySpec keySpec = new X509EncodedKeySpec(X509Key); 
            KeyFactory keyFactory = KeyFactory.getInstance("RSA"); 
            return keyFactory.generatePublic(keySpec); 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        return null; 
    } 
    
	/**
	 * Checks the cache only and never triggers a reload.
	 */
	public synchronized boolean hasFriendPublicKey( long user_id ){
		return this.friendKeys.containsKey(String.valueOf(user_id));
	}

	public void reloadKeys( Context context )
	{
		this.readAllKeysFromDb(context);
	}

	/**
	 * Rebuilds state from every table record. The friend cache is cleared first. Own keys are set
	 * only when their records exist and decode, so missing own records leave the current fields
	 * unchanged.
	 */
	public final synchronized void readAllKeysFromDb( Context context )
	{
		Iterator<Map.Entry<String, KeyRecord>> iter = KeyDao.getAllKeys(context).entrySet().iterator();
		String mac = "readAllKeysFromDB";
		
		CryptoFacade oCryptoFacade = new CryptoFacade();
		LocalCrypto oLocalCrypto = new LocalCrypto();
		this.friendKeys.clear();
	
		String account_id;
		byte[] keyBytes, orig;
		int keySize;
		while(iter.hasNext()){	
			Map.Entry<String, KeyRecord> entry = iter.next();
			account_id = entry.getKey();
			
			keyBytes = entry.getValue().encryptedKey;
			keySize = entry.getValue().keySize;
			
			if(account_id.equals("mypubkey")){				
				// Recovers the own key. On null, a record with empty stored bytes is skipped;
				// otherwise the transform is tried once more before that record is given up.
				orig = oCryptoFacade.encrypt( keyBytes );
				if(orig==null){
					Logger.logError(mac, "decoded mypubkey key bytes is null!");
					
					//prompt: The keyBytes read from DB is null!
					if( null == keyBytes || keyBytes.length == 0 )
					{
						Logger.logError(mac, "the enced mypubkey key bytes read from db is null!");
						continue;
					}

					orig = oCryptoFacade.encrypt( keyBytes );

					if( null == orig )
					{
						Logger.logError(mac, "decoded mypubkey key bytes again, but still get null!");
						continue;
					}
				}
				
				this.myPublicKey = parsePublicKey(orig);
			}
			else if(account_id.equals("myprikey")){
				orig = oCryptoFacade.encrypt( keyBytes );
				if(orig==null){
					Logger.logError(mac, "decoded myprikey key bytes is null!");

					//prompt: The keyBytes read from DB is null!
					if( null == keyBytes || keyBytes.length == 0 )
					{
						Logger.logError(mac, "the enced myprikey key bytes read from db is null!");
						continue;
					}

					orig = oCryptoFacade.encrypt( keyBytes );

					if( null == orig )
					{
						Logger.logError(mac, "decoded myprikey key bytes again, but still get null!");
						continue;
					}
				}
				
				this.myPrivateKey = parsePrivateKey(orig);
			}
			else{
				// keySize carries the user id saved by storeFriendPubKey. A record that
				// LocalCrypto cannot recover is skipped. One that recovers but fails X.509 parsing
				// is stored as a null value, so hasFriendPublicKey reports true for it while
				// getFriendPublicKey returns null.
				byte[] plain_bytes = oLocalCrypto.decryptBytes(keyBytes, keySize);
 				if(plain_bytes!=null)
 					this.friendKeys.put(account_id, parsePublicKey(plain_bytes));
			}
		}
	}
	
	/**
	 * Builds the key from the modulus and public exponent of a DER PKCS#1 RSAPublicKey. Any parse
	 * failure yields null.
	 */
	public synchronized PublicKey parsePkcs1PublicKey(byte[] pkcs1Key) {
		try {
			RSAPublicKey rsaPublicKey = RSAPublicKey.getInstance(pkcs1Key);
			RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent() ); 
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            return keyFactory.generatePublic(rsaPublicKeySpec);
        } catch (Exception e) { 
            e.printStackTrace(); 
        }   
        return null;
	}

	/**
	 * Method for loading PKCS#1 Private key in der format.
     */
	public synchronized PrivateKey parsePkcs1PrivateKey(final byte[] bKey) {
		// Reads the PKCS#1 RSAPrivateKey fields in their fixed order: version, modulus, public
		// exponent, private exponent, two primes, two CRT exponents and the coefficient. Only
		// versions 0 and 1 are accepted. A wrong version, a missing field or a non-integer element
		// is caught and yields null.
		try {
			// the parser of the spongycastle in the build yields ASN1Integer (DERInteger is its subclass)
			ASN1Sequence asn1Sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(bKey);
			Enumeration e = asn1Sequence.getObjects();
			BigInteger v = ((ASN1Integer) e.nextElement()).getValue();
			int version = v.intValue();

			if (version != 0 && version != 1) {
				throw new IllegalArgumentException("wrong version for RSA private key");
			}

			BigInteger modulus = ((ASN1Integer) e.nextElement()).getValue();
			BigInteger publicExponent = ((ASN1Integer) e.nextElement()).getValue();
			BigInteger privateExponent = ((ASN1Integer) e.nextElement()).getValue();
			BigInteger prime1 = ((ASN1Integer) e.nextElement()).getValue();
			BigInteger prime2 = ((ASN1Integer) e.nextElement()).getValue();
			BigInteger exponent1 = ((ASN1Integer) e.nextElement()).getValue();
			BigInteger exponent2 = ((ASN1Integer) e.nextElement()).getValue();
			BigInteger coefficient = ((ASN1Integer) e.nextElement()).getValue();

			RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(modulus, publicExponent,
					privateExponent, prime1, prime2, exponent1, exponent2, coefficient);

			KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM);
			return factory.generatePrivate(keySpec);
		}
		catch (Exception e) {
			e.printStackTrace();
		}	

		return null;
	}

	/**
	 * Algorithm name used by both PKCS#1 parsers; the X.509 and PKCS#8 parsers use the literal
	 * "RSA".
	 */
	private static final String KEY_ALGORITHM = "RSA"; 
}
