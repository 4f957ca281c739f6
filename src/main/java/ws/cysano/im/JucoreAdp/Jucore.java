/*
 * Builds one process-wide hub that creates every feature instance, native callback adaptor and
 * system context adaptor once, then hands them out through getters. Callbacks use two slots per
 * kind. A base slot is set by the setBase methods, which also make it current. A current slot is
 * overridden by the regist methods and put back to the base by the unRegist methods. The
 * get…Callback getters return the current slot. getInstance is the only way to obtain the hub, and
 * it is the only synchronized member, so the callback slots are plain fields with no locking.
 */
package ws.cysano.im.JucoreAdp;

import ws.cysano.im.JucoreAdp.AdaptorToJni.Api.JucoreAdpApi;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.ClientInstanceAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.DownloaderAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.MessageAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.SessionAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.UploaderAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.Callback.BriveToAdpCallback;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.ISystemContext;
import ws.cysano.im.JucoreAdp.AdaptorToJni.SystemContext.SystemContextForNative;
import ws.cysano.im.JucoreAdp.ClientInst.ClientInstance;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstCallback;
import ws.cysano.im.JucoreAdp.ClientInst.IClientInstance;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.ContentObjectDownloader;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.ContentObjectUploader;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloadCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectDownloader;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploadCallback;
import ws.cysano.im.JucoreAdp.ContentObjectLoader.IContentObjectUploader;
import ws.cysano.im.JucoreAdp.Crypto.Crypto;
import ws.cysano.im.JucoreAdp.Message.IMessageCallback;
import ws.cysano.im.JucoreAdp.Message.IMessageInstance;
import ws.cysano.im.JucoreAdp.Message.MessageInstance;
import ws.cysano.im.JucoreAdp.PhoneNumberParser.PhoneNumberParserInstance;
import ws.cysano.im.JucoreAdp.S3Storage.S3StorageInstance;
import ws.cysano.im.JucoreAdp.Session.ISessionCallback;
import ws.cysano.im.JucoreAdp.Session.ISessionInstance;
import ws.cysano.im.JucoreAdp.Session.SessionInstance;
import ws.cysano.im.JucoreAdp.Trace.Tracer;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToCallback;
import ws.cysano.im.JucoreAdp.BriveTo.IBriveToInstance;
import ws.cysano.im.JucoreAdp.BriveTo.BriveToInstance;
import ws.cysano.im.JucoreAdp.WalkieTalkie.IWalkieTalkieCallback;
import ws.cysano.im.JucoreAdp.WalkieTalkie.WalkieTalkieInstance;

public class Jucore {
    public  String curServer = null;
    public static long myUserId;
    public static boolean newlyCreat;
    public static boolean initDone;
    /**
     * The single hub, created lazily inside getInstance under the class lock and never replaced
     * afterwards.
     */
    private static Jucore instance;

    // Callback
    private IClientInstCallback mClientInstCallback;
    /**
     * Current callbacks, one per kind, all null until a regist or setBase call; the matching
     * getter returns whatever was stored last.
     */
    private ISessionCallback mSessionCallback;
    private IMessageCallback mMessageCallback;
    private IContentObjectUploadCallback mUploaderCallback;
    private IContentObjectDownloadCallback mDownloaderCallback;
    private IWalkieTalkieCallback mWalkieTalkieCallback;
    /**
     * BriveTo has only this one slot, with no base fallback and no unregister method; only
     * setBaseBriveToCallback writes it.
     */
    private IBriveToCallback mVitualNumberCallback;

    // Base Callback
    private IClientInstCallback mBaseClientInstCallback = null;
    /**
     * Fallbacks that the unRegist methods copy back into the current slots. They stay null until
     * the setBase methods run, so unregistering before that leaves the current slot null.
     */
    private ISessionCallback mBaseSessionCallback = null;
    private IMessageCallback mBaseMessageCallback = null;
    private IContentObjectUploadCallback mBaseUploaderCallback = null;
    private IContentObjectDownloadCallback mBaseDownloaderCallback = null;
    private IWalkieTalkieCallback mBaseWalkieTalkieCallback = null;

    // Native Callback Adaptor
    private ClientInstanceAdpCallback mClientInstCallbackAdaptor;
    /**
     * Adaptors are built in the constructor and never reassigned, so each adaptor getter returns
     * the same object for the life of the hub.
     */
    private MessageAdpCallback mMessageCallbackAdaptor;
    private SessionAdpCallback mSessionCallbackAdaptor;
    private UploaderAdpCallback mUploaderCallbackAdaptor;
    private DownloaderAdpCallback mDownloaderCallbackAdaptor;
    private BriveToAdpCallback mBriveToCallbackAdaptor;

    // System Context
    private ISystemContext mSystemContext = null;
    /**
     * The native-facing context adaptor exists from construction, whereas mSystemContext stays
     * null until setSystemContext is called.
     */
    private SystemContextForNative mSystemContextAdaptor;

    /**
     * Private so that only getInstance can construct the hub. Every feature instance and adaptor
     * is built eagerly here, so their getters never return null; only the callback slots and
     * mSystemContext can be null.
     */
    private Jucore() {
    	// These fields are declared further down the class. Java allows assigning them here
    	// because field order does not matter for instance assignment in a constructor.
    	this.mJucoreAdpApi = new JucoreAdpApi();
        this.mSessionInstance = new SessionInstance();
        this.mClientInstance = new ClientInstance();
        this.mMessageInstance = new MessageInstance();
        this.mContentUploader = new ContentObjectUploader();
        this.mContentDownloader = new ContentObjectDownloader();
        this.mPhoneNumberParser = new PhoneNumberParserInstance();
        this.mWalkieTalkie = new WalkieTalkieInstance();
        this.mVitualNumber = new BriveToInstance();
        this.mS3Storage = new S3StorageInstance();
        this.mTracer = new Tracer();
        this.mCrypto = new Crypto();

        this.mClientInstCallbackAdaptor = new ClientInstanceAdpCallback();
        this.mMessageCallbackAdaptor = new MessageAdpCallback();
        this.mSessionCallbackAdaptor= new SessionAdpCallback();
        this.mUploaderCallbackAdaptor = new UploaderAdpCallback();
        this.mDownloaderCallbackAdaptor = new DownloaderAdpCallback();

        this.mSystemContextAdaptor = new SystemContextForNative();

        // The BriveTo adaptor is created after the system context adaptor; nothing in this
        // constructor depends on that order.
        this.mBriveToCallbackAdaptor = new BriveToAdpCallback();

    }

    /**
     * Synchronizing the method keeps two threads racing on the first call from building two hubs.
     * newlyCreat records whether this particular call did the creation: the first call sets it
     * true and every later call sets it false. Because it is a shared static, a reader may see the
     * value left by another thread's call.
     */
    public static synchronized Jucore getInstance() {
        if (null == instance) {
            instance = new Jucore();
            newlyCreat = true;
        } else {
            newlyCreat = false;
        }
        return instance;
    }

    private JucoreAdpApi mJucoreAdpApi;

    private SessionInstance mSessionInstance;
    private ClientInstance mClientInstance;
    private MessageInstance mMessageInstance;
    private ContentObjectUploader mContentUploader;
    private ContentObjectDownloader mContentDownloader;
    private PhoneNumberParserInstance mPhoneNumberParser;
    private WalkieTalkieInstance mWalkieTalkie;
    private BriveToInstance mVitualNumber;
    private S3StorageInstance mS3Storage;
    private Tracer mTracer;
    private Crypto mCrypto;

    /**
     * Overwrites the current callback without keeping the previous one. For example, registering A
     * then B and unregistering once goes back to the base, not to A.
     */
    public boolean registInstCallback(IClientInstCallback instCallback) {
        this.mClientInstCallback = instCallback;
        return true;
    }

    /**
     * Restores the base callback, which is null if setBaseInstCallback has not been called.
     */
    public boolean unRegistInstCallback(){
        this.mClientInstCallback = this.mBaseClientInstCallback;
        return true;
    }

    /**
     * Sets the fallback and also makes it current, which discards any callback registered earlier
     * through registInstCallback.
     */
    public boolean setBaseInstCallback(IClientInstCallback instCallback) {
        this.mBaseClientInstCallback = instCallback;
        mClientInstCallback = instCallback;
        return true;
    }

    public boolean registSessionCallback(ISessionCallback sessionCallback) {
        this.mSessionCallback = sessionCallback;
        return true;
    }

    /**
     * Same restore rule as unRegistInstCallback: returns to the session base, possibly null.
     */
    public boolean unRegistSessionCallback() {
        this.mSessionCallback = this.mBaseSessionCallback;
        return true;
    }

    public boolean registMessageCallback(IMessageCallback messageCallback) {
        this.mMessageCallback = messageCallback;
        return true;
    }

    public boolean unRegistMessageCallback() {
        this.mMessageCallback = this.mBaseMessageCallback;
        return true;
    }

    public boolean registUploaderCallback(IContentObjectUploadCallback uploaderCallback) {
        this.mUploaderCallback = uploaderCallback;
        return true;
    }

    /**
     * Uploader and downloader slots follow the same pattern: regist replaces the current slot and
     * unRegist falls back to the base.
     */
    public boolean unRegistUploaderCallback() {
        this.mUploaderCallback = this.mBaseUploaderCallback;
        return true;
    }

    public boolean registDownloaderCallback(IContentObjectDownloadCallback downloaderCallback) {
        this.mDownloaderCallback = downloaderCallback;
        return true;
    }

    public boolean unRegistDownloaderCallback() {
        this.mDownloaderCallback = this.mBaseDownloaderCallback;
        return true;
    }

    public boolean registWalkieTalkieCallback(IWalkieTalkieCallback walkieTalkieCallback) {
        this.mWalkieTalkieCallback = walkieTalkieCallback;
        return true;
    }

    public boolean unRegistWalkieTalkieCallback() {
        this.mWalkieTalkieCallback = this.mBaseWalkieTalkieCallback;
        return true;
    }

    /**
     * Like setBaseInstCallback, this replaces both the base and the current session callback in
     * one step.
     */
    public boolean setBaseSessionCallback(ISessionCallback sessionCallback) {
        this.mBaseSessionCallback = sessionCallback;
        mSessionCallback = sessionCallback;
        return true;
    }

    public boolean setBaseMessageCallback(IMessageCallback messageCallback) {
        this.mBaseMessageCallback = messageCallback;
        mMessageCallback = messageCallback;
        return true;
    }

    /**
     * Overwrites the uploader base and the current uploader callback together, so a prior override
     * is lost.
     */
    public boolean setBaseUploaderCallback(IContentObjectUploadCallback uploaderCallback) {
        this.mBaseUploaderCallback = uploaderCallback;
        mUploaderCallback = uploaderCallback;
        return true;
    }

    public boolean setBaseDownloaderCallback(IContentObjectDownloadCallback downloaderCallback) {
        this.mBaseDownloaderCallback = downloaderCallback;
        mDownloaderCallback = downloaderCallback;
        return true;
    }

    /**
     * Same two-slot update for walkie-talkie: the base and the current slot both take the new
     * callback.
     */
    public boolean setBaseWalkieTalkieCallback(IWalkieTalkieCallback walkieTalkieCallback) {
        this.mBaseWalkieTalkieCallback = walkieTalkieCallback;
        mWalkieTalkieCallback = walkieTalkieCallback;
        return true;
    }

    // Interface for Adaptor

    public IClientInstance getClientInstance() {
        // The instance getters return the shared objects built in the constructor, not copies, so
        // any state a caller changes is seen by every other caller.
        return this.mClientInstance;
    }

    public ClientInstanceAdpCallback getClientInstanceCallbackAdaptor() {
        return this.mClientInstCallbackAdaptor;
    }

    public IContentObjectDownloader getContentDownloader() {
        return this.mContentDownloader;
    }

    public IContentObjectUploader getContentUploader() {
        return this.mContentUploader;
    }

    public Crypto getCrypto() {
        return this.mCrypto;
    }

    public IContentObjectDownloadCallback getDownloaderCallback() {
        return this.mDownloaderCallback;
    }

    public DownloaderAdpCallback getDownloaderCallbackAdaptor() {
        return this.mDownloaderCallbackAdaptor;
    }

    /**
     * Returns the current client callback. It is null until registInstCallback or
     * setBaseInstCallback stores one, or null again after unregistering with no base set.
     */
    public IClientInstCallback getInstCallback() {
        return this.mClientInstCallback;
    }

    public JucoreAdpApi getJucoreAdpApi() {
        return this.mJucoreAdpApi;
    }

    /**
     * Returns the override if one is registered, otherwise the base, otherwise null.
     */
    public IMessageCallback getMessageCallback() {
        return this.mMessageCallback;
    }

    public MessageAdpCallback getMessageCallbackAdaptor() {
        return this.mMessageCallbackAdaptor;
    }

    public IMessageInstance getMessageInstance() {
        return this.mMessageInstance;
    }

    public PhoneNumberParserInstance getPhoneNumberParser() {
        return this.mPhoneNumberParser;
    }

    public S3StorageInstance getS3StorageInstance(){
        return this.mS3Storage;
    }

    public ISessionCallback getSessionCallback() {
        return this.mSessionCallback;
    }

    public SessionAdpCallback getSessionCallbackAdaptor() {
        return this.mSessionCallbackAdaptor;
    }

    public ISessionInstance getSessionInstance() {
        return this.mSessionInstance;
    }

    /**
     * Null until setSystemContext runs; callers must set it before relying on it.
     */
    public ISystemContext getSystemContext() {
        return this.mSystemContext;
    }

    public SystemContextForNative getSystemContextAdaptor() {
        return this.mSystemContextAdaptor;
    }

    public Tracer getTracer() {
        return this.mTracer;
    }

    public IContentObjectUploadCallback getUploaderCallback() {
        return this.mUploaderCallback;
    }

    public UploaderAdpCallback getUploaderCallbackAdaptor() {
        return this.mUploaderCallbackAdaptor;
    }

    /**
     * Returns the single BriveTo slot, which is null until setBaseBriveToCallback is called.
     */
    public IBriveToCallback getBriveToCallback() {
        return this.mVitualNumberCallback;
    }

    public BriveToAdpCallback getBriveToCallbackAdaptor() {
        return this.mBriveToCallbackAdaptor;
    }

    /**
     * Exposes the BriveTo instance built in the constructor through its interface type.
     */
    public IBriveToInstance getBriveToInst() {
        return this.mVitualNumber;
    }

    public WalkieTalkieInstance getWalkieTalkie() {
        return this.mWalkieTalkie;
    }

    /**
     * Returns the override, the base or null, following the same walkie-talkie slot rules as the
     * other kinds.
     */
    public IWalkieTalkieCallback getWalkieTalkieCallback() {
        return this.mWalkieTalkieCallback;
    }

    /**
     * Replaces the context unconditionally and always reports true; passing null clears it.
     */
    public boolean setSystemContext(ISystemContext contest) {
        this.mSystemContext = contest;
        return true;
    }

    /**
     * Writes the only BriveTo slot, so a later call fully replaces the earlier callback with no
     * way to restore it.
     */
    public boolean setBaseBriveToCallback(IBriveToCallback vitualNumberCallback){
        this.mVitualNumberCallback = vitualNumberCallback;
        return true;
    }
}
