/*
 * Connects the proxy classes of this package to the Java objects that hold their state. A proxy
 * carries a long handle, and each method here with a Java body looks that handle up in Handles,
 * casts the object to the expected implementation type, and then reads a field, calls a Row
 * accessor or forwards to an Impl class. Creators register a new object with Handles.add and
 * return its handle, and the delete_ methods remove it. Getters that hand out an object held
 * inside another object pass the holder's handle as the second argument to Handles.add. The
 * SwigDirector_ methods run the other way, turning raw error and result handles into wrapper
 * objects before they call the Java override.
 */
package com.bravilin.qx.web;

public class qxwebJNI {

	// The natives the app reaches have Java bodies: each address is a Handles entry, and a
	// director's native half holds nothing, since the core calls the Java object itself.
	private static final long NETWORK_MONITOR = Handles.add(new Object());
	/**
	 * Static initialisers run in text order, so this handle and NETWORK_MONITOR are both
	 * registered before the static block at the end of the class runs. Because both fields are
	 * static final, each is registered once per class initialisation, which is why
	 * MediaFileUploadNotifier_instance and NetworkMonitor_instance return the same value on every
	 * call.
	 */
	private static final long MEDIA_FILE_UPLOAD_NOTIFIER = Handles.add(new Object());

	/**
	 * Each typed lookup from here down to vector is Handles.get followed by a cast. A handle that
	 * maps to an object of another type therefore fails with ClassCastException inside the bridge
	 * method that asked, rather than later in the proxy that holds the handle.
	 */
	private static MediaFileImpl mediaFile(long handle) {
		return (MediaFileImpl) Handles.get(handle);
	}

	/**
	 * Expects a handle from new_ChangeNotificationProcessor__SWIG_0, the one place here that
	 * registers a ChangeNotificationProcessorImpl. The setListener, onSessionStarted, onSipMessage
	 * and onProcessingFinished bridges all go through this lookup.
	 */
	private static ChangeNotificationProcessorImpl changeNotificationProcessor(long handle) {
		return (ChangeNotificationProcessorImpl) Handles.get(handle);
	}

	/**
	 * Row is a keyed record: the setters here store with set(key, value), the getters read with
	 * text(key) or number(key), and FaxContact_isCreatedByUser_set writes into values directly.
	 * Keys mostly follow the snake_case form of the proxy member, so firstName maps to
	 * "first_name" and mrnOrVisitId to "mrn_or_visit_id". qliqStorQliqId is stored as
	 * "qliqstor_qliq_id", which breaks that pattern, so copy a key from an existing accessor
	 * instead of deriving it.
	 */
	private static Row row(long handle) {
		return (Row) Handles.get(handle);
	}

	/**
	 * Patient handles go through this cast for gender, displayName, fullName and age, and through
	 * row() for every text field and deceased. The object registered for a patient therefore has
	 * to pass both casts, or one group of accessors throws ClassCastException.
	 */
	private static PatientImpl patient(long handle) {
		return (PatientImpl) Handles.get(handle);
	}

	/**
	 * The upload getters read databaseId, uploadUuid, qliqStorQliqId, status and shareType
	 * straight from MediaFileUploadImpl fields, so each returns what the object holds at the
	 * moment of the call.
	 */
	private static MediaFileUploadImpl upload(long handle) {
		return (MediaFileUploadImpl) Handles.get(handle);
	}

	/**
	 * The same params handle is also passed to row() by the uploadUuid, qliqStorQliqId and
	 * qliqStorDeviceUuid accessors, so a Params object has to be a Row for those to work. The emr
	 * and fax setters, by contrast, assign fields declared on Params itself.
	 */
	private static UploadToQliqStorTaskImpl.Params uploadParams(long handle) {
		return (UploadToQliqStorTaskImpl.Params) Handles.get(handle);
	}

	/**
	 * Backs the currentPage, totalCount, patients and emrSource reads. The last two hand out child
	 * handles registered with this result's handle as their parent.
	 */
	private static SearchPatientsImpl.Result searchResult(long handle) {
		return (SearchPatientsImpl.Result) Handles.get(handle);
	}

	/** A vector is a java.util.List of what its elements hold. */
	private static java.util.List<?> vector(long handle) {
		// The wildcard means no element type is checked here. StringVector_get casts each element
		// it returns to String, while element() registers elements without any cast.
		return (java.util.List<?>) Handles.get(handle);
	}

	/** The element of a vector, as a view that goes with the vector. */
	private static long element(long vector, int index) {
		// Worked example: PatientVector_get(v, 2) finds the List behind handle v, takes
		// list.get(2) and registers that object with v as its parent, returning the new handle. An
		// index below 0 or at or above size() throws IndexOutOfBoundsException from List.get
		// before anything is registered. Every call goes through Handles.add again, even for an
		// index already fetched.
		return Handles.add(vector(vector).get(index), vector);
	}

	// Upcalls from the native directors into the Java overrides; a zero pointer means no object.
	public static void SwigDirector_MediaFileUploadSubscriber_onMediaFileUploadEvent(MediaFileUploadSubscriber jself, int event, int uploadId) {
		// The event crosses as a plain int and is turned back into the enum by swigToEnum, so the
		// Java override receives an Event. The upload id passes through unchanged.
		jself.onMediaFileUploadEvent(MediaFileUploadSubscriber.Event.swigToEnum(event), uploadId);
	}

	public static void SwigDirector_MediaFileManager_ResultCallback_run(MediaFileManager.ResultCallback jself, int jarg1, String jarg2) {
		// This callback has no error argument, so the int and String go straight to the Java
		// override with no zero-to-null step.
		jself.run(jarg1, jarg2);
	}

	public static void SwigDirector_GetContactPubKeyWebService_ResultCallback_run(GetContactPubKeyWebService.ResultCallback jself, long error, String jarg2) {
		// Error rule shared by the result callbacks below: a zero handle becomes null, so an
		// override tests error == null for success. Any nonzero handle is wrapped in a new
		// QliqWebError on each upcall.
		jself.run(error == 0L ? null : new QliqWebError(error, true), jarg2);
	}

	public static void SwigDirector_GetFileWebService_ResultCallback_run(GetFileWebService.ResultCallback jself, long error, String jarg2) {
		// The String result is passed as it arrives, whether or not an error handle is set, so an
		// override decides between them by checking the error.
		jself.run(error == 0L ? null : new QliqWebError(error, true), jarg2);
	}

	public static void SwigDirector_GetDeviceStatusWebService_ResultCallback_run(GetDeviceStatusWebService.ResultCallback jself, long error, long status) {
		// Unlike the error, the status handle is wrapped even when it is 0, so the override never
		// receives a null DeviceStatus. A null check on the status argument therefore cannot tell
		// success from failure; only the error argument can.
		jself.run(error == 0L ? null : new QliqWebError(error, true), new DeviceStatus(status, true));
	}

	public static void SwigDirector_SearchPatientsWebService_ResultCallback_run(SearchPatientsWebService.ResultCallback jself, long error, long result) {
		// The error and the result are mapped separately, so both can be null: error 0 with result
		// 0 calls run(null, null), and error 0 with a nonzero result passes a wrapped Result.
		jself.run(error == 0L ? null : new QliqWebError(error, true),
				result != 0L ? new SearchPatientsWebService.Result(result, true) : null);
	}

	public static void SwigDirector_UploadToQliqStorWebService_ResultCallback_run(UploadToQliqStorWebService.ResultCallback jself, long error) {
		// There is no result value here, so a null error is the whole success signal.
		jself.run(error == 0L ? null : new QliqWebError(error, true));
	}

	public static void SwigDirector_ChangeNotificationListener_onChangeNotificationSaved(ChangeNotificationListener jself, int jarg1) {
		// The saved id passes through as the same int it arrived as.
		jself.onChangeNotificationSaved(jarg1);
	}

	public static boolean SwigDirector_ChangeNotificationListener_onChangeNotificationReceived(ChangeNotificationListener jself, int jarg1, String jarg2, String jarg3, String jarg4) {
		// The boolean returned by the Java override goes straight back to the native caller, so
		// whatever the listener returns is the answer the caller sees.
		return jself.onChangeNotificationReceived(jarg1, jarg2, jarg3, jarg4);
	}

	public static void SwigDirector_GetFaxContactsWebService_ResultCallback_run(GetFaxContactsWebService.ResultCallback jself, long error) {
		// Another callback with only an error argument; a zero handle reaches the override as
		// null.
		jself.run(error == 0L ? null : new QliqWebError(error, true));
	}

	public static void SwigDirector_ModifyFaxContactsWebService_ResultCallback_run(ModifyFaxContactsWebService.ResultCallback jself, long error) {
		// Same zero-to-null rule as the other error-only callbacks above.
		jself.run(error == 0L ? null : new QliqWebError(error, true));
	}

	public final static native String SearchPatientsWebService_Query_searchUuid_get(long jarg1, SearchPatientsWebService.Query jarg1_);
	public final static native void SearchPatientsWebService_Query_searchUuid_set(long jarg1, SearchPatientsWebService.Query jarg1_, String jarg2);
	public final static native boolean SearchPatientsWebService_Query_isEmpty(long jarg1, SearchPatientsWebService.Query jarg1_);
	public final static native void SearchPatientsWebService_Query_clear(long jarg1, SearchPatientsWebService.Query jarg1_);
	/**
	 * A query is a Row. The Java-bodied setters below fill it under snake_case keys, and
	 * SearchPatientsWebService_call later hands this same Row to SearchPatientsImpl.call.
	 */
	public final static long new_SearchPatientsWebService_Query() {
		return Handles.add(new Row());
	}
	public final static void delete_SearchPatientsWebService_Query(long jarg1) {
		// Each delete_ method here that has a Java body does this same single Handles.remove,
		// whatever type of object the handle held.
		Handles.remove(jarg1);
	}


	public static final long  PatientVector_size(long jarg1, PatientVector jarg1_) {
		// List.size returns an int, which is widened to the long the proxy expects, so a list of 3
		// patients returns 3L.
		return vector(jarg1).size();
	}
	public static final native boolean  PatientVector_isEmpty(long jarg1, PatientVector jarg1_);
	public static final native long  PatientVector_capacity(long jarg1, PatientVector jarg1_);
	public static final native void PatientVector_reserve(long jarg1, PatientVector jarg1_, long jarg2);
	public static final native long new_PatientVector__SWIG_0();
	public static final native void PatientVector_clear(long jarg1, PatientVector jarg1_);
	public final static native void PatientVector_add(long jarg1, PatientVector jarg1_, long jarg2, Patient jarg2_);
	public static final native long new_PatientVector__SWIG_1(long jarg1);
	public static final void delete_PatientVector(long jarg1) {
		// Removes the vector's own handle. Element handles that PatientVector_get created were
		// registered with this vector as their parent through element().
		Handles.remove(jarg1);
	}
	public final static long PatientVector_get(long jarg1, PatientVector jarg1_, int jarg2) {
		// The int index goes unchanged to element(), which carries the index rules and the
		// new-handle-per-call behaviour.
		return element(jarg1, jarg2);
	}
	public final static native void PatientVector_set(long jarg1, PatientVector jarg1_, int jarg2, long jarg3, Patient jarg3_);


	public static final void delete_ChangeNotificationListener(long jarg1) {
		// Removes the handle made by new_ChangeNotificationListener, a bare Object, so nothing of
		// the listener's Java subclass goes with it.
		Handles.remove(jarg1);
	}
	public static final native void ChangeNotificationListener_onChangeNotificationSaved(long jarg1, ChangeNotificationListener jarg1_, int jarg2);
	public static final native void ChangeNotificationListener_onChangeNotificationSavedSwigExplicitChangeNotificationListener(long jarg1, ChangeNotificationListener jarg1_, int jarg2);
	public static final native boolean  ChangeNotificationListener_onChangeNotificationReceived(long jarg1, ChangeNotificationListener jarg1_, int jarg2, String jarg3, String jarg4, String jarg5);
	public static final long new_ChangeNotificationListener() {
		// The handle maps to a bare Object with no state. The listener's behaviour lives in its
		// Java subclass, which ChangeNotificationProcessor_setListener receives as the object
		// argument rather than through this handle.
		return Handles.add(new Object());
	}
	public static final native void ChangeNotificationListener_change_ownership(ChangeNotificationListener obj, long cptr, boolean take_or_release);
	/**
	 * The Java listener reaches the processor through setListener, not through this handle, so
	 * this body has nothing to record.
	 */
	public static final void ChangeNotificationListener_director_connect(ChangeNotificationListener obj, long cptr, boolean mem_own, boolean weak_global) {
	}


	public static final void delete_SearchPatientsWebService(long jarg1) {
		// The service handle maps to a bare Object, so removing it releases nothing that
		// SearchPatientsWebService_call depends on.
		Handles.remove(jarg1);
	}
	public final static long new_SearchPatientsWebService() {
		// The service carries no state of its own; each search takes its inputs from the query and
		// callback passed to SearchPatientsWebService_call.
		return Handles.add(new Object());
	}
	public final static void SearchPatientsWebService_call(long jarg1, SearchPatientsWebService jarg1_, long jarg2, SearchPatientsWebService.Query jarg2_, int jarg3, int jarg4, long jarg5, SearchPatientsWebService.ResultCallback jarg5_) {
		// Uses only the query Row behind jarg2, the two ints passed unchanged, and the Java
		// callback object jarg5_. Query fields that were never set are simply missing from the Row
		// that SearchPatientsImpl.call receives.
		SearchPatientsImpl.call(row(jarg2), jarg3, jarg4, jarg5_);
	}
	public final static long SearchPatientsWebService_SWIGUpcast(long jarg1) {
		// Derived and base proxies share one handle because the handle names a single Java object,
		// so upcasting needs no conversion: a service handle h upcasts to h.
		return jarg1;
	}

	public static final native long new_SearchPatientsWebService_EmrSource();
	public static final native void delete_SearchPatientsWebService_EmrSource(long jarg1);

	public final static long new_SearchPatientsWebService_ResultCallback() {
		// The callback handle is a bare Object; the code that runs on a result is the Java
		// subclass, which reaches SearchPatientsWebService_call as the jarg5_ argument.
		return Handles.add(new Object());
	}
	public final static void delete_SearchPatientsWebService_ResultCallback(long jarg1) {
		Handles.remove(jarg1);
	}
	public final static native void SearchPatientsWebService_ResultCallback_run(long jarg1, SearchPatientsWebService.ResultCallback jarg1_, long jarg2, QliqWebError jarg2_, long jarg3, SearchPatientsWebService.Result jarg3_);
	/**
	 * The empty change_ownership and director_connect bodies match the bare-Object handle: the
	 * callback object itself is what gets passed along, so there is nothing to hand over or
	 * connect.
	 */
	public static final void SearchPatientsWebService_ResultCallback_change_ownership(SearchPatientsWebService.ResultCallback obj, long cptr, boolean take_or_release) {
	}
	public static final void SearchPatientsWebService_ResultCallback_director_connect(SearchPatientsWebService.ResultCallback obj, long cptr, boolean mem_own, boolean weak_global) {
	}



	public static final boolean  FhirProcessor_processFhirAttachment( String jarg1) {
		// Passes the attachment string to FhirProcessorImpl and returns its boolean unchanged; no
		// handle is involved, because the call is static on both sides.
		return FhirProcessorImpl.processFhirAttachment(jarg1);
	}
	public static final native long new_FhirProcessor();
	public static final native void delete_FhirProcessor(long jarg1);




	public static final native void delete_PushNotificationLogRecordDao(long jarg1);
	public static final native void PushNotificationLogRecordDao_insertToDatabaseOrQueue(String jarg1, String jarg2);
	public static final native boolean  PushNotificationLogRecordDao_flushQueueToDatabase();
	public static final native long new_PushNotificationLogRecordDao();


	public final static void SearchPatientsWebService_Query_firstName_set(long jarg1, SearchPatientsWebService.Query jarg1_, String jarg2) {
		// Stores under "first_name" in the Row that SearchPatientsWebService_call later passes to
		// SearchPatientsImpl.call.
		row(jarg1).set("first_name", jarg2);
	}

	public final static native String SearchPatientsWebService_Query_firstName_get(long jarg1, SearchPatientsWebService.Query jarg1_);

	public final static void SearchPatientsWebService_Query_lastName_set(long jarg1, SearchPatientsWebService.Query jarg1_, String jarg2) {
		// Stored under "last_name" in the same query Row; like the other setters it keeps the
		// string as given, with no trimming here.
		row(jarg1).set("last_name", jarg2);
	}
	public final static native String SearchPatientsWebService_Query_lastName_get(long jarg1, SearchPatientsWebService.Query jarg1_);

	public final static void SearchPatientsWebService_Query_dob_set(long jarg1, SearchPatientsWebService.Query jarg1_, String jarg2) {
		// The date of birth is stored as the caller's text, with no format check in this method.
		row(jarg1).set("dob", jarg2);
	}
	public final static native String SearchPatientsWebService_Query_dob_get(long jarg1, SearchPatientsWebService.Query jarg1_);

	public final static native void SearchPatientsWebService_Query_myPatientsOnly_set(long jarg1, SearchPatientsWebService.Query jarg1_, boolean jarg2);
	public final static native boolean SearchPatientsWebService_Query_myPatientsOnly_get(long jarg1, SearchPatientsWebService.Query jarg1_);

	public final static native void SearchPatientsWebService_Query_lastVisit_set(long jarg1, SearchPatientsWebService.Query jarg1_, String jarg2);
	public final static native String SearchPatientsWebService_Query_lastVisit_get(long jarg1, SearchPatientsWebService.Query jarg1_);

	public final static void SearchPatientsWebService_Query_mrnOrVisitId_set(long jarg1, SearchPatientsWebService.Query jarg1_, String jarg2) {
		// A single key holds either identifier, so the value is not split or classified here.
		row(jarg1).set("mrn_or_visit_id", jarg2);
	}
	public final static native String SearchPatientsWebService_Query_mrnOrVisitId_get(long jarg1, SearchPatientsWebService.Query jarg1_);

	public final static native void SearchPatientsWebService_Query_qliqStorQliq_set(long jarg1, SearchPatientsWebService.Query jarg1_, String jarg2);
	public final static native String SearchPatientsWebService_Query_qliqStorQliq_get(long jarg1, SearchPatientsWebService.Query jarg1_);

	public final static native void SearchPatientsWebService_EmrSource_qliqId_set(long jarg1, SearchPatientsWebService.EmrSource jarg1_, String jarg2);
	public final static String SearchPatientsWebService_EmrSource_qliqId_get(long jarg1, SearchPatientsWebService.EmrSource jarg1_) {
		// EmrSource handles come from SearchPatientsWebService_Result_emrSource_get, so the
		// emrSource object in a search result has to be a Row; its getters read "qliq_id",
		// "public_key" and "device_uuid".
		return row(jarg1).text("qliq_id");
	}

	public final static native void SearchPatientsWebService_EmrSource_name_set(long jarg1, SearchPatientsWebService.EmrSource jarg1_, String jarg2);
	public final static native String SearchPatientsWebService_EmrSource_name_get(long jarg1, SearchPatientsWebService.EmrSource jarg1_);

	public final static native void SearchPatientsWebService_EmrSource_publicKey_set(long jarg1, SearchPatientsWebService.EmrSource jarg1_, String jarg2);
	public final static String SearchPatientsWebService_EmrSource_publicKey_get(long jarg1, SearchPatientsWebService.EmrSource jarg1_) {
		// Read from the same EmrSource Row under "public_key"; the text is returned as stored.
		return row(jarg1).text("public_key");
	}

	public final static native void SearchPatientsWebService_EmrSource_publicKeyMd5_set(long jarg1, SearchPatientsWebService.EmrSource jarg1_, String jarg2);
	public final static native String SearchPatientsWebService_EmrSource_publicKeyMd5_get(long jarg1, SearchPatientsWebService.EmrSource jarg1_);

	public final static native void SearchPatientsWebService_EmrSource_deviceUuid_set(long jarg1, SearchPatientsWebService.EmrSource jarg1_, String jarg2);
	public final static String SearchPatientsWebService_EmrSource_deviceUuid_get(long jarg1, SearchPatientsWebService.EmrSource jarg1_) {
		// The third EmrSource text field read through row(); its key is "device_uuid".
		return row(jarg1).text("device_uuid");
	}

	public final static native void SearchPatientsWebService_Result_currentPage_set(long jarg1, SearchPatientsWebService.Result jarg1_, int jarg2);
	public final static int SearchPatientsWebService_Result_currentPage_get(long jarg1, SearchPatientsWebService.Result jarg1_) {
		// Reads the field directly from SearchPatientsImpl.Result, so this is a plain field value
		// rather than something computed per call.
		return searchResult(jarg1).currentPage;
	}

	public final static native void SearchPatientsWebService_Result_perPage_set(long jarg1, SearchPatientsWebService.Result jarg1_,int jarg2);
	public final static native int SearchPatientsWebService_Result_perPage_get(long jarg1, SearchPatientsWebService.Result jarg1_);

	public final static native void SearchPatientsWebService_Result_totalCount_set(long jarg1, SearchPatientsWebService.Result jarg1_, int jarg2);
	public final static int SearchPatientsWebService_Result_totalCount_get(long jarg1, SearchPatientsWebService.Result jarg1_) {
		// Read from the same Result object as currentPage; the other page counts are native
		// declarations.
		return searchResult(jarg1).totalCount;
	}

	public final static native void SearchPatientsWebService_Result_totalPages_set(long jarg1, SearchPatientsWebService.Result jarg1_,int jarg2);
	public final static native int SearchPatientsWebService_Result_totalPages_get(long jarg1, SearchPatientsWebService.Result jarg1_);

	public final static native void SearchPatientsWebService_Result_patients_set(long jarg1, SearchPatientsWebService.Result jarg1_, long jarg2, PatientVector jarg2_);
	public final static long SearchPatientsWebService_Result_patients_get(long jarg1, SearchPatientsWebService.Result jarg1_) {
		// Registers the result's patients list with the result handle as its parent.
		// PatientVector_size and PatientVector_get then read it through vector(), so patients has
		// to be a java.util.List.
		return Handles.add(searchResult(jarg1).patients, jarg1);
	}

	public final static native void SearchPatientsWebService_Result_searchUuid_set(long jarg1, SearchPatientsWebService.Result jarg1_, String jarg2);
	public final static native String SearchPatientsWebService_Result_searchUuid_get(long jarg1, SearchPatientsWebService.Result jarg1_);

	public final static native void SearchPatientsWebService_Result_emrSource_set(long jarg1, SearchPatientsWebService.Result jarg1_,long jarg2, SearchPatientsWebService.EmrSource jarg2_);
	public final static long SearchPatientsWebService_Result_emrSource_get(long jarg1, SearchPatientsWebService.Result jarg1_) {
		// Registers the result's emrSource with the result handle as its parent, which is the
		// handle the EmrSource text getters then pass to row().
		return Handles.add(searchResult(jarg1).emrSource, jarg1);
	}




	public static final native long new_QliqWebError__SWIG_0(int jarg1);

	public static final native long new_QliqWebError__SWIG_1();

	public static final native long new_QliqWebError__SWIG_2(int jarg1, String jarg2);

	public static final native long new_QliqWebError__SWIG_3(String jarg1, long jarg2, QliqWebError jarg2_);

	public static final void delete_QliqWebError(long jarg1) {
		// Removes an error handle. The wrappers built by the director upcalls are created from the
		// raw handle passed to the upcall.
		Handles.remove(jarg1);
	}

	public static final native int QliqWebError_code_get(long jarg1, QliqWebError jarg1_);

	public static final native void QliqWebError_code_set(
			long jarg1,
			QliqWebError jarg1_,
			int jarg2);

	public static final native String QliqWebError_message_get(long jarg1,
			QliqWebError jarg1_);

	public static final native void QliqWebError_message_set(long jarg1,
			QliqWebError jarg1_, String jarg2);

	public static final boolean QliqWebError_isError(long jarg1,
			QliqWebError jarg1_) {
		// The handle has to map to a QliqWebErrorImpl; the boolean comes from its isError method
		// unchanged.
		return ((QliqWebErrorImpl) Handles.get(jarg1)).isError();
	}

	/**
	 * Error code constants come from these getters. Compare codes against what they return, never
	 * against literal numbers.
	 */
	public static final int QliqWebError_ApplicationError_get() {
		return QliqWebErrorImpl.APPLICATION_ERROR;
	}

	public static final native long QliqWebError_applicationError(String jarg1);

	public static final int QliqWebError_SubError_get() {
		// Read from the same QliqWebErrorImpl constants as ApplicationError, so both codes follow
		// the implementation class.
		return QliqWebErrorImpl.SUB_ERROR;
	}

	public static final native long QliqWebError_fromMessage(String jarg1);

	public static final native int QliqWebError_httpStatus(long jarg1,
			QliqWebError jarg1_);

	public static final native int QliqWebError_networkError(long jarg1,
			QliqWebError jarg1_);

	public static final native int QliqWebError_jsonError(long jarg1,
			QliqWebError jarg1_);

	public static final native int QliqWebError_networkErrorOrHttpStatus_get(
			long jarg1, QliqWebError jarg1_);

	public static final native void QliqWebError_networkErrorOrHttpStatus_set(
			long jarg1, QliqWebError jarg1_, int jarg2);

	public static final native void QliqWebError_setHttpStatus(long jarg1,
			QliqWebError jarg1_, int jarg2);

	public static final native void QliqWebError_setNetworkError(long jarg1,
			QliqWebError jarg1_, int jarg2);

	public static final String QliqWebError_toString(long jarg1,
			QliqWebError jarg1_) {
		// No cast is applied, so this returns the toString of whatever object the handle maps to,
		// which for an error handle is the QliqWebErrorImpl's own toString.
		return Handles.get(jarg1).toString();
	}


	public static final long Session_instance() {
		// Returns the fixed SessionImpl.HANDLE, so every Session proxy built from this value
		// refers to the same session object.
		return SessionImpl.HANDLE;
	}

	public static final native String Session_userName(long jarg1,
			Session jarg1_);

	public static final native void Session_setUserName(long jarg1,
			Session jarg1_, String jarg2);

	public static final native String Session_password(long jarg1,
			Session jarg1_);

	public static final native void Session_setPassword(long jarg1,
			Session jarg1_, String jarg2);

	public static final native boolean Session_isTesterMode(long jarg1,
			Session jarg1_);

	public static final native void Session_setIsTesterMode(long jarg1,
			Session jarg1_, boolean jarg2);

	public static final native String Session_myQliqId(long jarg1,
			Session jarg1_);

	public static final native void Session_setMyQliqId(long jarg1,
			Session jarg1_, String jarg2);

	public static final native String Session_passwordWeb(long jarg1,
			Session jarg1_);

	public static final native String Session_deviceName(long jarg1,
			Session jarg1_);

	public static final native void Session_setDeviceName(long jarg1,
			Session jarg1_, String jarg2);

	public static final native String Session_myDisplayName(long jarg1,
			Session jarg1_);

	public static final native void Session_setMyDisplayName(long jarg1,
			Session jarg1_, String jarg2);
	public static final native String Session_myEmail(long jarg1, Session jarg1_);
	public static final native void Session_setMyEmail(long jarg1, Session jarg1_, String jarg2);
	public static final native void Session_reset(long jarg1, Session jarg1_);
	public static final native void Session_notifyForegroundStatusChanged(long jarg1, Session jarg1_, boolean jarg2);
	/**
	 * Casts the handle to SessionImpl before calling notifySessionStarted, so the handle from
	 * Session_instance is the one that works here; a handle mapping to another type throws
	 * ClassCastException.
	 */
	public static final void Session_notifySessionStarted(long jarg1, Session jarg1_) {
		((SessionImpl) Handles.get(jarg1)).notifySessionStarted();
	}
	public static final native void Session_notifySessionFinishing(long jarg1, Session jarg1_);
	public static final native void Session_notifySessionFinished(long jarg1, Session jarg1_);
	public static final native String Session_dataDirectoryPath(long jarg1, Session jarg1_);

	public static final native int SipContact_Type_Group_get();

	public static final native int SipContact_Type_Uknown_get();

	public static final native int SipContact_Type_User_get();

	public static final native int SipContact_Type_MultiParty_get();

	public static final native long new_SipContact__SWIG_0();

	public static final native long new_SipContact__SWIG_1(int jarg1);

	public static final native void delete_SipContact(long jarg1);

	public static final native int SipContact_type_get(long jarg1,
			SipContact jarg1_);

	public static final native void SipContact_type_set(long jarg1,
			SipContact jarg1_, int jarg2);

	public static final native String SipContact_qliqId_get(long jarg1,
			SipContact jarg1_);

	public static final native void SipContact_qliqId_set(long jarg1,
			SipContact jarg1_, String jarg2);

	public static final native String SipContact_privateKey_get(long jarg1,
			SipContact jarg1_);

	public static final native void SipContact_privateKey_set(long jarg1,
			SipContact jarg1_, String jarg2);

	public static final native String SipContact_publicKey_get(long jarg1,
			SipContact jarg1_);

	public static final native void SipContact_publicKey_set(long jarg1,
			SipContact jarg1_, String jarg2);

	public static final native boolean SipContact_isEmpty(long jarg1,
			SipContact jarg1_);

	public static final native long MultipartyParticipantVector_size(long jarg1,
			MultipartyParticipantVector jarg1_);

	public static final native boolean MultipartyParticipantVector_isEmpty(
			long jarg1, MultipartyParticipantVector jarg1_);

	public static final native long MultipartyParticipantVector_capacity(
			long jarg1, MultipartyParticipantVector jarg1_);

	public static final native void MultipartyParticipantVector_reserve(
			long jarg1, MultipartyParticipantVector jarg1_, long jarg2);

	public static final native long new_MultipartyParticipantVector__SWIG_0();

	public static final native void MultipartyParticipantVector_clear(long jarg1,
			MultipartyParticipantVector jarg1_);

	public static final native void MultipartyParticipantVector_add(long jarg1,
			MultipartyParticipantVector jarg1_, long jarg2,
			Multiparty.Participant jarg2_);

	public static final native long new_MultipartyParticipantVector__SWIG_1(
			long jarg1);

	public static final native void delete_MultipartyParticipantVector(long jarg1);

	public static final native long MultipartyParticipantVector_get(long jarg1,
			MultipartyParticipantVector jarg1_, int jarg2);

	public static final native void MultipartyParticipantVector_set(long jarg1,
			MultipartyParticipantVector jarg1_, int jarg2, long jarg3,
			Multiparty.Participant jarg3_);

	public static final native long new_Multiparty_Participant__SWIG_0();

	public static final native long new_Multiparty_Participant__SWIG_1(
			String jarg1, String jarg2);

	public static final native long new_Multiparty_Participant__SWIG_2(
			String jarg1);

	public static final native void delete_Multiparty_Participant(long jarg1);

	public static final native String Multiparty_Participant_qliqId_get(
			long jarg1, Multiparty.Participant jarg1_);

	public static final native void Multiparty_Participant_qliqId_set(long jarg1,
			Multiparty.Participant jarg1_, String jarg2);

	public static final native String Multiparty_Participant_role_get(long jarg1,
			Multiparty.Participant jarg1_);

	public static final native void Multiparty_Participant_role_set(long jarg1,
			Multiparty.Participant jarg1_, String jarg2);

	public static final native boolean Multiparty_Participant_isEmpty(long jarg1,
			Multiparty.Participant jarg1_);

	public static final native String Multiparty_name_get(long jarg1,
			Multiparty jarg1_);

	public static final native void Multiparty_name_set(long jarg1,
			Multiparty jarg1_, String jarg2);

	public static final native long Multiparty_SWIGUpcast(long jarg1);

	public static final native long Multiparty_parseJson(String jarg1);

	public static final native long Multiparty_getParticipants(long jarg1,
			Multiparty jarg1_);

	public static final native boolean Multiparty_contains(long jarg1,
			Multiparty jarg1_, String jarg2);

	public static final native String Multiparty_displayName(long jarg1,
			Multiparty jarg1_);

	public static final native boolean Multiparty_isEmpty(long jarg1,
			Multiparty jarg1_);

	public static final native long new_Multiparty__SWIG_0();

	public static final native long new_Multiparty__SWIG_1(long jarg1,
			SipContact jarg1_);

	public static final native void delete_Multiparty(long jarg1);

	public static final native long MultipartyDao_selectOneByQliqId(
			String jarg1);

	public static final native long new_MultipartyDao();

	public static final native void delete_MultipartyDao(long jarg1);

	public static final native long Practitioner_id_get(long jarg1,
			Practitioner jarg1_);

	public static final native void Practitioner_id_set(long jarg1,
			Practitioner jarg1_, long jarg2);

	public static final native String Practitioner_uuid_get(long jarg1,
			Practitioner jarg1_);

	public static final native void Practitioner_uuid_set(long jarg1,
			Practitioner jarg1_, String jarg2);

	public static final native String Practitioner_hl7Id_get(long jarg1,
			Practitioner jarg1_);

	public static final native void Practitioner_hl7Id_set(long jarg1,
			Practitioner jarg1_, String jarg2);

	public static final native String Practitioner_firstName_get(long jarg1,
			Practitioner jarg1_);

	public static final native void Practitioner_firstName_set(long jarg1,
			Practitioner jarg1_, String jarg2);

	public static final native String Practitioner_middleName_get(long jarg1,
			Practitioner jarg1_);

	public static final native void Practitioner_middleName_set(long jarg1,
			Practitioner jarg1_, String jarg2);

	public static final native String Practitioner_lastName_get(long jarg1,
			Practitioner jarg1_);

	public static final native void Practitioner_lastName_set(long jarg1,
			Practitioner jarg1_, String jarg2);

	public static final native String Practitioner_qliqId_get(long jarg1,
			Practitioner jarg1_);

	public static final native void Practitioner_qliqId_set(long jarg1,
			Practitioner jarg1_, String jarg2);

	public static final native boolean Practitioner_isEmpty(long jarg1,
			Practitioner jarg1_);

	public static final native long new_Practitioner();

	public static final native void delete_Practitioner(long jarg1);

	public static final native long Participant_doctor_get(long jarg1,
			Participant jarg1_);

	public static final native void Participant_doctor_set(long jarg1,
			Participant jarg1_, long jarg2, Practitioner jarg2_);

	public static final native int Participant_type_get(long jarg1,
			Participant jarg1_);

	public static final native void Participant_type_set(long jarg1,
			Participant jarg1_, int jarg2);

	public static final native String Participant_typeText_get(long jarg1,
			Participant jarg1_);

	public static final native void Participant_typeText_set(long jarg1,
			Participant jarg1_, String jarg2);

	public static final native boolean Participant_isEmpty(long jarg1,
			Participant jarg1_);

	public static final native long new_Participant();

	public static final native void delete_Participant(long jarg1);

	public static final long StringVector_size(long jarg1,
			StringVector jarg1_) {
		// StringVector handles are read through the same vector() lookup as the object vectors, so
		// the size comes from List.size widened to long.
		return vector(jarg1).size();
	}

	public static final native boolean StringVector_isEmpty(long jarg1,
			StringVector jarg1_);

	public static final native long StringVector_capacity(long jarg1,
			StringVector jarg1_);

	public static final native void StringVector_reserve(long jarg1,
			StringVector jarg1_, long jarg2);

	public static final native long new_StringVector__SWIG_0();

	public static final native void StringVector_clear(long jarg1,
			StringVector jarg1_);

	public static final native void StringVector_add(long jarg1,
			StringVector jarg1_, String jarg2);

	public static final native long new_StringVector__SWIG_1(long jarg1);

	public static final void delete_StringVector(long jarg1) {
		// Removes only the vector handle; the strings were handed out by value, so no element
		// handles depend on it.
		Handles.remove(jarg1);
	}

	public static final String StringVector_get(long jarg1,
			StringVector jarg1_, int jarg2) {
		// Returns the element itself rather than a new handle, since strings cross by value. A
		// non-String element throws ClassCastException, and an index outside 0 to size()-1 throws
		// IndexOutOfBoundsException.
		return (String) vector(jarg1).get(jarg2);
	}

	public static final native void StringVector_set(long jarg1,
			StringVector jarg1_, int jarg2, String jarg3);

	public static final long NetworkMonitor_instance() {
		// Returns the handle registered at class initialisation. notifyNetworkChanged does not
		// look this handle up, so any value passed back as jarg1 works the same.
		return NETWORK_MONITOR;
	}

	public static final void NetworkMonitor_notifyNetworkChanged(
			long jarg1, NetworkMonitor jarg1_, boolean jarg2) {
		// Reads the static field once into a local, so the null check and the call below use the
		// same reference even if current is replaced between them.
		ChangeNotificationProcessorImpl processor = ChangeNotificationProcessorImpl.current;
		// With no current processor the network change is dropped; nothing is queued for a
		// processor created later.
		if (processor != null) processor.onNetworkChanged(jarg2);
	}

	public static final native long new_NetworkMonitor();

	public static final native void delete_NetworkMonitor(long jarg1);

	public static final native boolean LogDatabase_isDefaultInstanceOpen();

	public static final native boolean LogDatabase_isPushNotificationEnabled();

	public static final native void LogDatabase_setPushNotificationEnabled(
			boolean jarg1);

	public static final native boolean LogDatabase_isSipEnabled();

	public static final native void LogDatabase_setSipEnabled(boolean jarg1);

	public static final native boolean LogDatabase_isWebEnabled();

	public static final native void LogDatabase_setWebEnabled(boolean jarg1);

	public static final native boolean LogDatabase_isChangeNotificationEnabled();

	public static final native void LogDatabase_setChangeNotificationEnabled(
			boolean jarg1);

	public static final native void LogDatabase_setAllLogsEnabled(boolean jarg1);

	public static final native int LogDatabase_retentionPeriod();

	public static final native void LogDatabase_setRetentionPeriod(int jarg1);

	public static final native String LogDatabase_defaultPath(String jarg1);

	public static final native long new_LogDatabase();

	public static final native void delete_LogDatabase(long jarg1);

	public static final native int LogLevel_Normal_get();

	public static final native int LogLevel_Verbose_get();

	public static final native int LogLevel_Debug_get();

	public static final native int LogConfig_logLevel_get(long jarg1,
			LogConfig jarg1_);

	public static final native void LogConfig_logLevel_set(long jarg1,
			LogConfig jarg1_, int jarg2);

	public static final native boolean LogConfig_isLogDatabaseEnabled_get(
			long jarg1, LogConfig jarg1_);

	public static final native void LogConfig_isLogDatabaseEnabled_set(
			long jarg1, LogConfig jarg1_, boolean jarg2);

	public static final native long LogConfig_load();

	public static final native void LogConfig_save(long jarg1,
			LogConfig jarg1_);

	public static final native long new_LogConfig();

	public static final native void delete_LogConfig(long jarg1);

	public static final boolean CareChannelDao_existsWithUuid(
			String jarg1) {
		// Delegates to EncounterImpl.careChannelExists, so the existence check is answered by the
		// encounter code rather than by a separate care channel store.
		return EncounterImpl.careChannelExists(jarg1);
	}

	public static final native boolean CareChannelDao_hasAny();

	public static final native void CareChannelDao_remove(String jarg1);

	public static final native long new_CareChannelDao();

	public static final native void delete_CareChannelDao(long jarg1);

	public static final native String Attachment_contentType_get(long jarg1, Attachment jarg1_);

	public static final native void Attachment_contentType_set(long jarg1, Attachment jarg1_, String jarg2);

	public static final native long Attachment_size_get(long jarg1, Attachment jarg1_);

	public static final native void Attachment_size_set(long jarg1, Attachment jarg1_, long jarg2);

	public static final native String Attachment_hash_get(long jarg1, Attachment jarg1_);

	public static final native void Attachment_hash_set(long jarg1, Attachment jarg1_, String jarg2);

	public static final native String Attachment_url_get(long jarg1, Attachment jarg1_);

	public static final native void Attachment_url_set(long jarg1, Attachment jarg1_, String jarg2);

	public static final native String Attachment_data_get(long jarg1, Attachment jarg1_);

	public static final native void Attachment_data_set(long jarg1, Attachment jarg1_, String jarg2);

	public static final native boolean Attachment_isEmpty(long jarg1, Attachment jarg1_);

	public static final native long new_Attachment();

	public static final native void delete_Attachment(long jarg1);

	/**
	 * Gender codes come from these getters. Patient_gender_get and set exchange these ints, so
	 * any Java mapping must use the values returned here.
	 */
	public static final int Gender_Unknown_get() {
		return 0;
	}

	public static final int Gender_Male_get() {
		return 1;
	}

	public static final int Gender_Female_get() {
		return 2;
	}

	public static final int Gender_Other_get() {
		// Gender values run from 0 to 3. Any other int returned by Patient_gender_get has no
		// matching getter here, so Java code that maps these values needs a fallback.
		return 3;
	}

	public static final String Patient_uuid_get(long jarg1, Patient jarg1_) {
		// Patient text getters read the snake_case key of the member name, for example
		// masterPatientIndex reads "master_patient_index". A key that was never written comes back
		// as whatever Row.text gives for a missing key.
		return row(jarg1).text("uuid");
	}

	public static final native void Patient_uuid_set(long jarg1, Patient jarg1_, String jarg2);

	public static final native long Patient_id_get(long jarg1, Patient jarg1_);

	public static final native void Patient_id_set(long jarg1, Patient jarg1_, long jarg2);

	public static final String Patient_hl7Id_get(long jarg1, Patient jarg1_) {
		// Read from the same patient Row as uuid.
		return row(jarg1).text("hl7_id");
	}

	public static final native void Patient_hl7Id_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_masterPatientIndex_get(long jarg1, Patient jarg1_) {
		// The key spells the member out in full, "master_patient_index".
		return row(jarg1).text("master_patient_index");
	}

	public static final native void Patient_masterPatientIndex_set(long jarg1, Patient jarg1_, String jarg2);

	public static final native String Patient_alternatePatientId_get(long jarg1, Patient jarg1_);

	public static final native void Patient_alternatePatientId_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_patientAccountNumber_get(long jarg1, Patient jarg1_) {
		// Read from the same patient Row; the key is "patient_account_number".
		return row(jarg1).text("patient_account_number");
	}

	public static final native void Patient_patientAccountNumber_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_medicalRecordNumber_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "medical_record_number"; this is the full record number
		// field, separate from the combined "mrn_or_visit_id" key of a search query.
		return row(jarg1).text("medical_record_number");
	}

	public static final native void Patient_medicalRecordNumber_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_socialSecurityNumber_get(long jarg1, Patient jarg1_) {
		// Returned as the stored text with no masking here, so any masking is left to the caller.
		return row(jarg1).text("social_security_number");
	}

	public static final native void Patient_socialSecurityNumber_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_driversLicenseNumber_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "drivers_license_number".
		return row(jarg1).text("drivers_license_number");
	}

	public static final native void Patient_driversLicenseNumber_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_race_get(long jarg1, Patient jarg1_) {
		// Returned as free text, unlike gender, which uses the numeric codes above.
		return row(jarg1).text("race");
	}

	public static final native void Patient_race_set(long jarg1, Patient jarg1_, String jarg2);

	public static final int Patient_gender_get(long jarg1, Patient jarg1_) {
		// Gender comes from PatientImpl.gender(), not from the Row, and is one of the codes from
		// the Gender getters when the implementation keeps to them.
		return patient(jarg1).gender();
	}

	public static final native void Patient_gender_set(long jarg1, Patient jarg1_, int gender);

	public static final String Patient_nationality_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "nationality".
		return row(jarg1).text("nationality");
	}

	public static final native void Patient_nationality_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_language_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "language".
		return row(jarg1).text("language");
	}

	public static final native void Patient_language_set(long jarg1, Patient jarg1_, String jarg2);

	public static final native long Patient_photo_get(long jarg1, Patient jarg1_);

	public static final native void Patient_photo_set(long jarg1, Patient jarg1_, long jarg2, Attachment jarg2_);

	public static final String Patient_firstName_get(long jarg1, Patient jarg1_) {
		// Read through row(), while displayName and fullName reach the same object through
		// patient().
		return row(jarg1).text("first_name");
	}

	public static final native void Patient_firstName_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_middleName_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "middle_name".
		return row(jarg1).text("middle_name");
	}

	public static final native void Patient_middleName_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_lastName_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "last_name", the same key a search query uses for the
		// surname.
		return row(jarg1).text("last_name");
	}

	public static final native void Patient_lastName_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_insurance_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "insurance".
		return row(jarg1).text("insurance");
	}

	public static final native void Patient_insurance_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_address_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "address".
		return row(jarg1).text("address");
	}

	public static final native void Patient_address_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_email_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "email".
		return row(jarg1).text("email");
	}

	public static final native void Patient_email_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_phoneHome_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "phone_home".
		return row(jarg1).text("phone_home");
	}

	public static final native void Patient_phoneHome_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_phoneWork_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "phone_work".
		return row(jarg1).text("phone_work");
	}

	public static final native void Patient_phoneWork_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_dateOfBirth_get(long jarg1, Patient jarg1_) {
		// Returned as stored text, with no date parsing in this method.
		return row(jarg1).text("date_of_birth");
	}

	public static final native void Patient_dateOfBirth_set(long jarg1, Patient jarg1_, String jarg2);

	public static final String Patient_dateOfDeath_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "date_of_death" as text.
		return row(jarg1).text("date_of_death");
	}

	public static final native void Patient_dateOfDeath_set(long jarg1, Patient jarg1_, String jarg2);

	public static final boolean Patient_deceased_get(long jarg1, Patient jarg1_) {
		// Any nonzero number counts as deceased: a stored 1 returns true, 0 returns false, and so
		// would 2.
		return row(jarg1).number("deceased") != 0;
	}

	public static final native void Patient_deceased_set(long jarg1, Patient jarg1_, boolean jarg2);

	public static final String Patient_maritalStatus_get(long jarg1, Patient jarg1_) {
		// Read from the patient Row under "marital_status".
		return row(jarg1).text("marital_status");
	}

	public static final native void Patient_maritalStatus_set(long jarg1, Patient jarg1_, String jarg2);

	public static final native String Patient_lastUpdateReason_get(long jarg1, Patient jarg1_);

	public static final native void Patient_lastUpdateReason_set(long jarg1, Patient jarg1_, String jarg2);

	public static final native String Patient_hl7RawPid_get(long jarg1, Patient jarg1_);

	public static final native void Patient_hl7RawPid_set(long jarg1, Patient jarg1_, String jarg2);

	public static final native boolean Patient_isEmpty(long jarg1, Patient jarg1_);

	/**
	 * Derived text computed from the patient fields on every call; nothing is cached.
	 */
	public static final String Patient_displayName(long jarg1, Patient jarg1_) {
		// Forwards to PatientImpl, the same object the text getters reach through row().
		return patient(jarg1).displayName();
	}

	public static final String Patient_fullName(long jarg1, Patient jarg1_) {
		// Computed by PatientImpl.fullName from the patient's fields, like displayName.
		return patient(jarg1).fullName();
	}

	public static final native String Patient_demographicsText(long jarg1, Patient jarg1_);

	public static final native String Patient_toLogString(long jarg1, Patient jarg1_);

	/**
	 * Computed on every call and returned as an int.
	 */
	public static final int Patient_age(long jarg1, Patient jarg1_) {
		// The result comes from PatientImpl.age on the same object, so age is derived from the
		// stored patient data at the moment of the call.
		return patient(jarg1).age();
	}

	public static final native long new_Patient();

	public static final native void delete_Patient(long jarg1);

	public final static native long new_GetDeviceStatusWebService_ResultCallback();

	public final static native void delete_GetDeviceStatusWebService_ResultCallback(long jarg1);

	public final static native void GetDeviceStatusWebService_ResultCallback_run(long jarg1, GetDeviceStatusWebService.ResultCallback jarg1_, long jarg2, QliqWebError jarg2_, long jarg3, DeviceStatus jarg3_);

	public static final native void GetDeviceStatusWebService_ResultCallback_change_ownership(GetDeviceStatusWebService.ResultCallback obj, long cptr, boolean take_or_release);

	public static final native void GetDeviceStatusWebService_ResultCallback_director_connect(GetDeviceStatusWebService.ResultCallback obj, long cptr, boolean mem_own, boolean weak_global);

	public static final native boolean DeviceStatus_isBatterySaveMode_get(long jarg1, DeviceStatus jarg1_);

	public static final native void DeviceStatus_isBatterySaveMode_set(long jarg1, DeviceStatus jarg1_, boolean jarg2);

	public static final native int DeviceStatus_wipeState_get(long jarg1, DeviceStatus jarg1_);

	public static final native void DeviceStatus_wipeState_set(long jarg1, DeviceStatus jarg1_, int jarg2);

	public static final native int DeviceStatus_lockState_get(long jarg1, DeviceStatus jarg1_);

	public static final native void DeviceStatus_lockState_set(long jarg1, DeviceStatus jarg1_, int jarg2);

	public static final native long DeviceStatus_logConfig_get(long jarg1, DeviceStatus jarg1_);

	public static final native void DeviceStatus_logConfig_set(long jarg1, DeviceStatus jarg1_, long jarg2, LogConfig jarg2_);

	public static final native long new_DeviceStatus();

	public static final native void delete_DeviceStatus(long jarg1);


	public static final native String LocationHl7_building_get(long jarg1, LocationHl7 jarg1_);

	public static final native void LocationHl7_building_set(long jarg1, LocationHl7 jarg1_, String jarg2);

	public static final native String LocationHl7_floor_get(long jarg1, LocationHl7 jarg1_);

	public static final native void LocationHl7_floor_set(long jarg1, LocationHl7 jarg1_, String jarg2);

	public static final native String LocationHl7_room_get(long jarg1, LocationHl7 jarg1_);

	public static final native void LocationHl7_room_set(long jarg1, LocationHl7 jarg1_, String jarg2);

	public static final native String LocationHl7_bed_get(long jarg1, LocationHl7 jarg1_);

	public static final native void LocationHl7_bed_set(long jarg1, LocationHl7 jarg1_, String jarg2);

	public static final native String LocationHl7_facility_get(long jarg1, LocationHl7 jarg1_);

	public static final native void LocationHl7_facility_set(long jarg1, LocationHl7 jarg1_, String jarg2);

	public static final native String LocationHl7_pointOfCare_get(long jarg1, LocationHl7 jarg1_);

	public static final native void LocationHl7_pointOfCare_set(long jarg1, LocationHl7 jarg1_, String jarg2);

	public static final native boolean LocationHl7_isEmpty(long jarg1, LocationHl7 jarg1_);

	public static final native String LocationHl7_singleLineString(long jarg1, LocationHl7 jarg1_);

	public static final native long new_LocationHl7();

	public static final native void delete_LocationHl7(long jarg1);


	public static final native String Encounter_uuid_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_uuid_set(long jarg1, Encounter jarg1_, String jarg2);

	public static final native long Encounter_id_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_id_set(long jarg1, Encounter jarg1_, long jarg2);

	/**
	 * Summary text built from the encounter.
	 */
	public static final String Encounter_summaryTextForRecentsList(long jarg1, Encounter jarg1_) {
		// The handle has to map to an EncounterImpl, as it does when it comes from
		// EncounterDao_selectOneByUuid.
		return ((EncounterImpl) Handles.get(jarg1)).summaryTextForRecentsList();
	}

	public static final native String Encounter_visitNumber_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_visitNumber_set(long jarg1, Encounter jarg1_, String jarg2);

	public static final native String Encounter_alternateVisitId_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_alternateVisitId_set(long jarg1, Encounter jarg1_, String jarg2);

	public static final native long Encounter_location_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_location_set(long jarg1, Encounter jarg1_, long jarg2, LocationHl7 jarg2_);

	public static final native String Encounter_periodStart_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_periodStart_set(long jarg1, Encounter jarg1_, String jarg2);

	public static final native String Encounter_periodEnd_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_periodEnd_set(long jarg1, Encounter jarg1_, String jarg2);

	public static final native String Encounter_preadmitNumber_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_preadmitNumber_set(long jarg1, Encounter jarg1_, String jarg2);

	public static final native String Encounter_lastUpdateReason_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_lastUpdateReason_set(long jarg1, Encounter jarg1_, String jarg2);

	public static final long Encounter_patient_get(long jarg1, Encounter jarg1_) {
		// Registers the encounter's patient with the encounter handle as its parent; the Patient
		// getters then reach that object through both row() and patient().
		return Handles.add(((EncounterImpl) Handles.get(jarg1)).patient, jarg1);
	}

	public static final native void Encounter_patient_set(long jarg1, Encounter jarg1_, long jarg2, Patient jarg2_);

	public static final native String Encounter_rawJson_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_rawJson_set(long jarg1, Encounter jarg1_, String jarg2);

	public static final native int Encounter_status_get(long jarg1, Encounter jarg1_);

	public static final native void Encounter_status_set(long jarg1, Encounter jarg1_, int status);

	public static final native int Encounter_PlannedStatus_get();

	public static final native int Encounter_ArrivedStatus_get();

	public static final native int Encounter_UnknownStatus_get();

	public static final native int Encounter_InProgressStatus_get();

	public static final native int Encounter_OnLeaveStatus_get();

	public static final native int Encounter_FinishedStatus_get();

	public static final native int Encounter_CancelledStatus_get();

	/**
	 * True for the empty encounter selectOneByUuid gives when there is no such row.
	 */
	public static final boolean Encounter_isEmpty(long jarg1, Encounter jarg1_) {
		// Any single entry in values makes the encounter non-empty, whatever that entry holds.
		return ((EncounterImpl) Handles.get(jarg1)).values.size() == 0;
	}

	public static final native long new_Encounter();

	public static final void delete_Encounter(long jarg1) {
		// Removes the encounter handle; the patient handles from Encounter_patient_get were
		// registered with it as their parent.
		Handles.remove(jarg1);
	}


	public static final long EncounterDao_selectOneByUuid(String jarg1) {
		// Registers whatever selectOneByUuid returns, with no parent, so the new handle stands on
		// its own and delete_Encounter is its matching release.
		return Handles.add(EncounterImpl.selectOneByUuid(jarg1));
	}

	public static final native long new_EncounterDao();

	public static final native void delete_EncounterDao(long jarg1);


	public static final native long new_QliqStorPerGroupVector__SWIG_0();

	public static final native long new_QliqStorPerGroupVector__SWIG_1(long jarg1);

	public static final native long QliqStorPerGroupVector_size(long jarg1, QliqStorPerGroupVector jarg1_);

	public static final native long QliqStorPerGroupVector_capacity(long jarg1, QliqStorPerGroupVector jarg1_);

	public static final native void QliqStorPerGroupVector_reserve(long jarg1, QliqStorPerGroupVector jarg1_, long jarg2);

	public static final native boolean QliqStorPerGroupVector_isEmpty(long jarg1, QliqStorPerGroupVector jarg1_);

	public static final native void QliqStorPerGroupVector_clear(long jarg1, QliqStorPerGroupVector jarg1_);

	public static final native void QliqStorPerGroupVector_add(long jarg1, QliqStorPerGroupVector jarg1_, long jarg2, QliqStorClient.QliqStorPerGroup jarg2_);

	public static final native long QliqStorPerGroupVector_get(long jarg1, QliqStorPerGroupVector jarg1_, int jarg2);

	public static final native void QliqStorPerGroupVector_set(long jarg1, QliqStorPerGroupVector jarg1_, int jarg2, long jarg3, QliqStorClient.QliqStorPerGroup jarg3_);

	public final static native void delete_QliqStorPerGroupVector(long jarg1);

	public static final native long new_QliqStorDao();

	public static final native boolean QliqStorDao_insertQliqStorForGroup(String jarg1, String jarg2);

	public static final native boolean QliqStorDao_deleteQliqStor(String jarg1);

	public static final native long QliqStorDao_qliqStorsForGroup(String jarg1);

	public static final long QliqStorDao_qliqStorsForQliqId(String jarg1) {
		// Registers the list from UploadToQliqStorTaskImpl.qliqStorsForQliqId without a parent, so
		// the handle stands on its own.
		return Handles.add(UploadToQliqStorTaskImpl.qliqStorsForQliqId(jarg1));
	}

	public static final native long QliqStorDao_qliqStorsForUser(String jarg1);

	public static final native void delete_QliqStorDao(long jarg1);

	public static final native long QliqStorClient_qliqStors();

	public static final native boolean QliqStorClient_shouldShowQliqStorSelectionDialog();

	public final static native long QliqStorClient_defaultQliqStor();

	public final static native void QliqStorClient_setDefaultQliqStor(long jarg1, QliqStorClient.QliqStorPerGroup jarg1_);

	public static final native String QliqStorClient_QliqStorPerGroup_qliqStorQliqId_get(long jarg1, QliqStorClient.QliqStorPerGroup jarg1_);

	public static final native void QliqStorClient_QliqStorPerGroup_qliqStorQliqId_set(long jarg1, QliqStorClient.QliqStorPerGroup jarg1_, String jarg2);

	public static final native String QliqStorClient_QliqStorPerGroup_groupQliqId_get(long jarg1, QliqStorClient.QliqStorPerGroup jarg1_);

	public static final native void QliqStorClient_QliqStorPerGroup_groupQliqId_set(long jarg1, QliqStorClient.QliqStorPerGroup jarg1_, String jarg2);

	public static final native String QliqStorClient_QliqStorPerGroup_groupName_get(long jarg1, QliqStorClient.QliqStorPerGroup jarg1_);

	public static final native void QliqStorClient_QliqStorPerGroup_groupName_set(long jarg1, QliqStorClient.QliqStorPerGroup jarg1_, String jarg2);

	public static final native String QliqStorClient_QliqStorPerGroup_displayName(long jarg1, QliqStorClient.QliqStorPerGroup jarg1_);

	public static final native boolean QliqStorClient_QliqStorPerGroup_isEmpty(long jarg1, QliqStorClient.QliqStorPerGroup jarg1_);

	public static final native long new_QliqStorClient_QliqStorPerGroup();

	public static final native void delete_QliqStorClient_QliqStorPerGroup(long jarg1);


	public final static native long new_GetDeviceStatusWebService__SWIG_0(long jarg1, WebClient jarg1_);

	public final static native long new_GetDeviceStatusWebService__SWIG_1();

	public final static native void delete_GetDeviceStatusWebService(long jarg1);

	public final static native void GetDeviceStatusWebService_call(long jarg1, GetDeviceStatusWebService jarg1_, long jarg2, GetDeviceStatusWebService.ResultCallback jarg2_);

	public final static native long GetDeviceStatusWebService_SWIGUpcast(long jarg1);


	public final static void delete_GetFaxContactsWebService(long jarg1) {
		// The service handle maps to a bare Object, so removing it affects no fetch already passed
		// to FaxContactImpl.get.
		Handles.remove(jarg1);
	}

	public final static native long new_GetFaxContactsWebService__SWIG_0(long jarg1, WebClient jarg1_);

	public final static long new_GetFaxContactsWebService__SWIG_1() {
		// A bare Object; GetFaxContactsWebService_call takes everything it needs from the callback
		// argument.
		return Handles.add(new Object());
	}

	public final static void GetFaxContactsWebService_call(long jarg1, GetFaxContactsWebService jarg1_, long jarg2, GetFaxContactsWebService.ResultCallback jarg2_) {
		// Only the Java callback object reaches FaxContactImpl.get, so the result is reported
		// through that callback rather than returned here.
		FaxContactImpl.get(jarg2_);
	}

	public final static long GetFaxContactsWebService_SWIGUpcast(long jarg1) {
		// Same handle for base and derived types, as with the other upcasts.
		return jarg1;
	}


	public final static long new_GetFaxContactsWebService_ResultCallback() {
		// The callback's behaviour lives in the Java subclass passed as jarg2_ to
		// GetFaxContactsWebService_call.
		return Handles.add(new Object());
	}

	public final static void delete_GetFaxContactsWebService_ResultCallback(long jarg1) {
		// Removes the bare callback handle; the Java callback object was already handed over
		// directly.
		Handles.remove(jarg1);
	}

	public final static native void GetFaxContactsWebService_ResultCallback_run(long jarg1, GetFaxContactsWebService.ResultCallback jarg1_, long jarg2, QliqWebError jarg2_);

	/**
	 * With the Java callback passed directly to FaxContactImpl.get, there is nothing to hand over
	 * or connect here.
	 */
	public static final void GetFaxContactsWebService_ResultCallback_change_ownership(GetFaxContactsWebService.ResultCallback obj, long cptr, boolean take_or_release) {
	}

	public static final void GetFaxContactsWebService_ResultCallback_director_connect(GetFaxContactsWebService.ResultCallback obj, long cptr, boolean mem_own, boolean weak_global) {
	}

	public static final native long new_FaxContactVector__SWIG_0();

	public static final native long new_FaxContactVector__SWIG_1(long jarg1);

	public static final long FaxContactVector_size(long jarg1, FaxContactVector jarg1_) {
		// Fax contact vectors come from FaxContactDao_search, whose result is read here as a
		// java.util.List.
		return vector(jarg1).size();
	}

	public static final native long FaxContactVector_capacity(long jarg1, FaxContactVector jarg1_);

	public static final native void FaxContactVector_reserve(long jarg1, FaxContactVector jarg1_, long jarg2);

	public static final native boolean FaxContactVector_isEmpty(long jarg1, FaxContactVector jarg1_);

	public static final native void FaxContactVector_clear(long jarg1, FaxContactVector jarg1_);

	public static final native void FaxContactVector_add(long jarg1, FaxContactVector jarg1_, long jarg2, FaxContact jarg2_);

	public static final long FaxContactVector_get(long jarg1, FaxContactVector jarg1_, int jarg2) {
		// The contact handle this returns is read through row() by the text accessors and cast to
		// FaxContactImpl by toMultiLineString and ModifyFaxContactsWebService_call, so search
		// results have to pass both casts.
		return element(jarg1, jarg2);
	}

	public static final native void FaxContactVector_set(long jarg1, FaxContactVector jarg1_, int jarg2, long jarg3, FaxContact jarg3_);

	public static final void delete_FaxContactVector(long jarg1) {
		// Removes the vector handle; element handles from FaxContactVector_get were registered
		// with it as their parent.
		Handles.remove(jarg1);
	}

	public final static long FaxContactDao_search(String jarg1, int jarg2, int jarg3) {
		// The search string and both ints pass unchanged to FaxContactImpl.search, and the
		// returned list is registered with no parent.
		return Handles.add(FaxContactImpl.search(jarg1, jarg2, jarg3));
	}

	public final static native long new_FaxContactDao();

	public final static native void delete_FaxContactDao(long jarg1);

	public static final native int FaxContact_databaseId_get(long jarg1, FaxContact jarg1_);

	public static final native void FaxContact_databaseId_set(long jarg1, FaxContact jarg1_, int jarg2);

	public static final String FaxContact_uuid_get(long jarg1, FaxContact jarg1_) {
		// Read from the contact's Row under "uuid"; the uuid setter is a native declaration.
		return row(jarg1).text("uuid");
	}

	public static final native void FaxContact_uuid_set(long jarg1, FaxContact jarg1_, String jarg2);

	public static final String FaxContact_contactName_get(long jarg1, FaxContact jarg1_) {
		// Reads back what FaxContact_contactName_set stored, so the pair round-trips through one
		// Row key.
		return row(jarg1).text("contact_name");
	}

	public static final void FaxContact_contactName_set(long jarg1, FaxContact jarg1_, String jarg2) {
		// Writes "contact_name"; the same key name is used by the FaxTarget setter of upload
		// params, though on a different Row.
		row(jarg1).set("contact_name", jarg2);
	}

	public static final native boolean FaxContact_isCreatedByUser_get(long jarg1, FaxContact jarg1_);

	public static final void FaxContact_isCreatedByUser_set(long jarg1, FaxContact jarg1_, boolean jarg2) {
		// Bypasses set() and puts an Integer into values directly: true is stored as 1 and false
		// as 0.
		row(jarg1).values.put("is_created_by_user", jarg2 ? 1 : 0);
	}

	public static final native String FaxContact_groupQliqId_get(long jarg1, FaxContact jarg1_);

	public static final native void FaxContact_groupQliqId_set(long jarg1, FaxContact jarg1_, String jarg2);

	public static final String FaxContact_organization_get(long jarg1, FaxContact jarg1_) {
		// Reads back what FaxContact_organization_set stores under the same key.
		return row(jarg1).text("organization");
	}

	public static final void FaxContact_organization_set(long jarg1, FaxContact jarg1_, String jarg2) {
		// Writes "organization" on the contact Row.
		row(jarg1).set("organization", jarg2);
	}

	public static final String FaxContact_faxNumber_get(long jarg1, FaxContact jarg1_) {
		// Reads back what FaxContact_faxNumber_set stores under "fax_number".
		return row(jarg1).text("fax_number");
	}

	public static final void FaxContact_faxNumber_set(long jarg1, FaxContact jarg1_, String jarg2) {
		// Writes "fax_number"; the number is kept as the caller's text, with no format check here.
		row(jarg1).set("fax_number", jarg2);
	}

	public static final String FaxContact_voiceNumber_get(long jarg1, FaxContact jarg1_) {
		// Reads back what FaxContact_voiceNumber_set stores under "voice_number".
		return row(jarg1).text("voice_number");
	}

	public static final void FaxContact_voiceNumber_set(long jarg1, FaxContact jarg1_, String jarg2) {
		// Writes "voice_number" on the contact Row.
		row(jarg1).set("voice_number", jarg2);
	}

	public static final native boolean FaxContact_isEmpty(long jarg1, FaxContact jarg1_);

	public static final String FaxContact_toMultiLineString(long jarg1, FaxContact jarg1_) {
		// Casts straight to FaxContactImpl rather than going through row(), so a handle holding a
		// plain Row fails here with ClassCastException.
		return ((FaxContactImpl) Handles.get(jarg1)).toMultiLineString();
	}

	public static final long new_FaxContact() {
		// Registers a fresh FaxContactImpl. Because the text setters reach it through row(), this
		// is the object ModifyFaxContactsWebService_call later receives after the caller fills it
		// in.
		return Handles.add(new FaxContactImpl());
	}

	public static final void delete_FaxContact(long jarg1) {
		// Removes the contact handle. If the contact was passed to
		// ModifyFaxContactsWebService_call, FaxContactImpl.modify was given the object itself, not
		// this handle.
		Handles.remove(jarg1);
	}


	public final static long new_ModifyFaxContactsWebService_ResultCallback() {
		// The modify callback is also a bare Object; the Java subclass arrives as jarg4_ in
		// ModifyFaxContactsWebService_call.
		return Handles.add(new Object());
	}

	public final static void delete_ModifyFaxContactsWebService_ResultCallback(long jarg1) {
		// Removes the bare callback handle.
		Handles.remove(jarg1);
	}

	public final static native void ModifyFaxContactsWebService_ResultCallback_run(long jarg1, ModifyFaxContactsWebService.ResultCallback jarg1_, long jarg2, QliqWebError jarg2_);

	/**
	 * Nothing to transfer: the callback object is passed directly to FaxContactImpl.modify.
	 */
	public static final void ModifyFaxContactsWebService_ResultCallback_change_ownership(ModifyFaxContactsWebService.ResultCallback obj, long cptr, boolean take_or_release) {
	}

	public static final void ModifyFaxContactsWebService_ResultCallback_director_connect(ModifyFaxContactsWebService.ResultCallback obj, long cptr, boolean mem_own, boolean weak_global) {
	}

	public final static native long new_ModifyFaxContactsWebService__SWIG_0(long jarg1, WebClient jarg1_);

	public final static long new_ModifyFaxContactsWebService__SWIG_1() {
		// The service keeps no state; each modify call carries its contact, int argument and
		// callback.
		return Handles.add(new Object());
	}

	public final static void delete_ModifyFaxContactsWebService(long jarg1) {
		// Removes the bare service handle.
		Handles.remove(jarg1);
	}

	public final static void ModifyFaxContactsWebService_call(long jarg1, ModifyFaxContactsWebService jarg1_, long jarg2, FaxContact jarg2_, int jarg3, long jarg4, ModifyFaxContactsWebService.ResultCallback jarg4_) {
		// Casts the contact handle to FaxContactImpl and passes it with the int jarg3 and the Java
		// callback; the service handle and the callback handle are not looked up.
		FaxContactImpl.modify((FaxContactImpl) Handles.get(jarg2), jarg3, jarg4_);
	}

	public final static long ModifyFaxContactsWebService_SWIGUpcast(long jarg1) {
		// Same handle for base and derived types.
		return jarg1;
	}


	public final static native long new_MediaFileUploadEventVector__SWIG_0();

	public final static native long new_MediaFileUploadEventVector__SWIG_1(long jarg1);

	public final static long MediaFileUploadEventVector_size(long jarg1, MediaFileUploadEventVector jarg1_) {
		// Event vectors come from MediaFileUploadEventDao_selectWithUploadId and are read here as
		// a java.util.List.
		return vector(jarg1).size();
	}

	public final static native long MediaFileUploadEventVector_capacity(long jarg1, MediaFileUploadEventVector jarg1_);

	public final static native void MediaFileUploadEventVector_reserve(long jarg1, MediaFileUploadEventVector jarg1_, long jarg2);

	public final static native boolean MediaFileUploadEventVector_isEmpty(long jarg1, MediaFileUploadEventVector jarg1_);

	public final static native void MediaFileUploadEventVector_clear(long jarg1, MediaFileUploadEventVector jarg1_);

	public final static native void MediaFileUploadEventVector_add(long jarg1, MediaFileUploadEventVector jarg1_, long jarg2, MediaFileUploadEvent jarg2_);

	public final static long MediaFileUploadEventVector_get(long jarg1, MediaFileUploadEventVector jarg1_, int jarg2) {
		// The event handle this returns is read through row() by MediaFileUploadEvent_type_get and
		// timestampToUiText, so the listed events have to be Rows.
		return element(jarg1, jarg2);
	}

	public final static native void MediaFileUploadEventVector_set(long jarg1, MediaFileUploadEventVector jarg1_, int jarg2, long jarg3, MediaFileUploadEvent jarg3_);

	public final static void delete_MediaFileUploadEventVector(long jarg1) {
		// Removes the vector handle; its element handles were registered with it as their parent.
		Handles.remove(jarg1);
	}

	public final static long MediaFileUploadEventDao_selectWithUploadId(int jarg1) {
		// The upload id goes unchanged to MediaFileUploadImpl.selectEvents, and the returned list
		// is registered with no parent.
		return Handles.add(MediaFileUploadImpl.selectEvents(jarg1));
	}

	public final static native long new_MediaFileUploadEventDao();

	public final static native void delete_MediaFileUploadEventDao(long jarg1);

	/**
	 * Event type codes come from these getters. MediaFileUploadEvent_type_get and set exchange
	 * these values.
	 */
	public final static int MediaFileUploadEvent_NoneType_get() {
		return 0;
	}

	public final static int MediaFileUploadEvent_CreatedType_get() {
		// Codes are not in declaration order: Synced is 2 and Started is 3, so sort or compare by
		// the getter values, not by the order of these methods.
		return 1;
	}

	public final static int MediaFileUploadEvent_StartedType_get() {
		return 3;
	}

	public final static int MediaFileUploadEvent_QliqStorSucceededType_get() {
		return 7;
	}

	public final static int MediaFileUploadEvent_QliqStorFailedType_get() {
		// Failure and success pairs sit next to each other with the failure first: cloud 4 and 5,
		// QliqStor 6 and 7, third party 8 and 9.
		return 6;
	}

	public final static int MediaFileUploadEvent_ThirdPartySucceededType_get() {
		return 9;
	}

	public final static int MediaFileUploadEvent_ThirdPartyFailedType_get() {
		return 8;
	}

	public final static int MediaFileUploadEvent_SyncedType_get() {
		return 2;
	}

	public final static int MediaFileUploadEvent_CloudSucceededType_get() {
		return 5;
	}

	public final static int MediaFileUploadEvent_CloudFailedType_get() {
		// CloudFailed at 4 is one below CloudSucceeded at 5, matching the pattern of the other
		// pairs.
		return 4;
	}

	public final static native int MediaFileUploadEvent_databaseId_get(long jarg1, MediaFileUploadEvent jarg1_);

	public final static native void MediaFileUploadEvent_databaseId_set(long jarg1, MediaFileUploadEvent jarg1_, int jarg2);

	public final static native int MediaFileUploadEvent_uploadDatabaseId_get(long jarg1, MediaFileUploadEvent jarg1_);

	public final static native void MediaFileUploadEvent_uploadDatabaseId_set(long jarg1, MediaFileUploadEvent jarg1_, int jarg2);

	public final static int MediaFileUploadEvent_type_get(long jarg1, MediaFileUploadEvent jarg1_) {
		// The type is stored as a number in the event Row and returned as it stands, so it is one
		// of the event codes above only if the stored rows use them.
		return row(jarg1).number("type");
	}

	public final static native void MediaFileUploadEvent_type_set(long jarg1, MediaFileUploadEvent jarg1_, int jarg2);

	public final static native String MediaFileUploadEvent_message_get(long jarg1, MediaFileUploadEvent jarg1_);

	public final static native void MediaFileUploadEvent_message_set(long jarg1, MediaFileUploadEvent jarg1_, String jarg2);

	public final static native boolean MediaFileUploadEvent_isEmpty(long jarg1, MediaFileUploadEvent jarg1_);

	public final static String MediaFileUploadEvent_timestampToUiText(long jarg1, MediaFileUploadEvent jarg1_) {
		// Reads the "timestamp" number from the event Row and formats it with
		// MediaFileImpl.timeText, the same helper family that MediaFile uses for its own timestamp
		// text.
		return MediaFileImpl.timeText(row(jarg1).number("timestamp"));
	}

	public final static native String MediaFileUploadEvent_typeToString__SWIG_0(long jarg1, MediaFileUploadEvent jarg1_);

	public final static String MediaFileUploadEvent_typeToString__SWIG_1(int jarg1, int jarg2) {
		// Both ints pass unchanged to MediaFileUploadImpl.eventText, so the text depends only on
		// those two values and not on any stored event.
		return MediaFileUploadImpl.eventText(jarg1, jarg2);
	}

	public final static native String MediaFileUploadEvent_typeToString__SWIG_2(int jarg1);

	public final static native long new_MediaFileUploadEvent();

	public final static native void delete_MediaFileUploadEvent(long jarg1);

	public final static long MediaFileUploadNotifier_instance() {
		// Returns the handle registered at class initialisation. Subscribe and unsubscribe work on
		// a static collection rather than on this handle.
		return MEDIA_FILE_UPLOAD_NOTIFIER;
	}

	public final static void MediaFileUploadNotifier_subscribe(long jarg1, MediaFileUploadNotifier jarg1_, long jarg2, MediaFileUploadSubscriber jarg2_) {
		// Adds the Java subscriber object to the static MediaFileUploadImpl.subscribers; neither
		// handle argument is looked up.
		MediaFileUploadImpl.subscribers.add(jarg2_);
	}

	public final static void MediaFileUploadNotifier_unsubscribe(long jarg1, MediaFileUploadNotifier jarg1_, long jarg2, MediaFileUploadSubscriber jarg2_) {
		// Removes the subscriber object from the same static collection that
		// MediaFileUploadNotifier_subscribe added it to.
		MediaFileUploadImpl.subscribers.remove(jarg2_);
	}

	public final static native long new_MediaFileUploadNotifier();

	public final static native void delete_MediaFileUploadNotifier(long jarg1);

	public final static native void MediaFileUploadSubscriber_onMediaFileUploadEvent(long jarg1, MediaFileUploadSubscriber jarg1_, int jarg2, int jarg3);

	public final static long new_MediaFileUploadSubscriber() {
		// A bare Object; the subscriber's behaviour is the Java subclass passed to
		// MediaFileUploadNotifier_subscribe.
		return Handles.add(new Object());
	}

	public final static void delete_MediaFileUploadSubscriber(long jarg1) {
		// Removes only the handle. The subscriber object stays in MediaFileUploadImpl.subscribers
		// until MediaFileUploadNotifier_unsubscribe takes it out.
		Handles.remove(jarg1);
	}

	/**
	 * The subscriber object itself is what the notifier holds, so this has nothing to transfer.
	 */
	public static final void MediaFileUploadSubscriber_change_ownership(MediaFileUploadSubscriber obj, long cptr, boolean take_or_release) {
	}

	public static final void MediaFileUploadSubscriber_director_connect(MediaFileUploadSubscriber obj, long cptr, boolean mem_own, boolean weak_global) {
	}


	public final static void MediaFileManager_onUserSessionStarted() {
		// Static on both sides; no handle is involved, so it acts on MediaFileManagerImpl's shared
		// state.
		MediaFileManagerImpl.onUserSessionStarted();
	}

	public final static native String MediaFileManager_computeEncryptedPath(long jarg1, MediaFile jarg1_);

	public final static native String MediaFileManager_computeDecryptedPath(long jarg1, MediaFile jarg1_);

	public final static boolean MediaFileManager_download(long jarg1, MediaFile jarg1_, long jarg2, MediaFileManager.ResultCallback jarg2_) {
		// Passes the MediaFileImpl and the Java callback object and returns
		// MediaFileManagerImpl.download's boolean unchanged. The callback's own handle is not
		// looked up.
		return MediaFileManagerImpl.download(mediaFile(jarg1), jarg2_);
	}

	public final static native boolean MediaFileManager_isDownloadInProgress(long jarg1, MediaFile jarg1_);

	public final static boolean MediaFileManager_decrypt(long jarg1, MediaFile jarg1_) {
		// Returns the boolean from MediaFileManagerImpl.decrypt for the file behind the handle.
		return MediaFileManagerImpl.decrypt(mediaFile(jarg1));
	}

	public final static native boolean MediaFileManager_remove__SWIG_0(long jarg1, MediaFile jarg1_);

	public final static boolean MediaFileManager_remove__SWIG_1(long jarg1, MediaFileUpload jarg1_) {
		// Same cast as upload(), written out inline; the handle has to map to a
		// MediaFileUploadImpl.
		return MediaFileManagerImpl.remove((MediaFileUploadImpl) Handles.get(jarg1));
	}

	public final static native boolean MediaFileManager_removeDecrypted(long jarg1, MediaFile jarg1_);

	public final static native boolean MediaFileManager_setArchived(long jarg1, MediaFileUpload jarg1_, boolean jarg2);

	public static final native String MediaFileManager_mediaFilesDirPath();

	public static final void MediaFileManager_setMediaFilesDirPath(String jarg1) {
		// Assigns the static field directly, with no check on the path, so every later reader of
		// MediaFileManagerImpl.mediaFilesDirPath sees the new value.
		MediaFileManagerImpl.mediaFilesDirPath = jarg1;
	}

	public static final native String MediaFileManager_decryptedDirPath();

	public static final void MediaFileManager_setDecryptedDirPath(String jarg1) {
		// Same direct static assignment, for MediaFileManagerImpl.decryptedDirPath.
		MediaFileManagerImpl.decryptedDirPath = jarg1;
	}

	public static final native String MediaFileManager_randomEncryptedPath__SWIG_0(String jarg1);

	public static final native String MediaFileManager_randomEncryptedPath__SWIG_1();

	public static final native long new_MediaFileManager();

	public static final native void delete_MediaFileManager(long jarg1);


	public static final native long new_MediaFile();

	public static final void delete_MediaFile(long jarg1) {
		// Removes the media file handle; handles from MediaFileUpload_mediaFile_get were
		// registered with their upload handle as parent instead.
		Handles.remove(jarg1);
	}

	public static final native int MediaFile_databaseId_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_databaseId_set(long jarg1, MediaFile jarg1_, int jarg2);

	public static final String MediaFile_url_get(long jarg1, MediaFile jarg1_) {
		// Reads the url field of the MediaFileImpl directly.
		return mediaFile(jarg1).url;
	}

	public static final native void MediaFile_url_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final native String MediaFile_checksum_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_checksum_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final String MediaFile_fileName_get(long jarg1, MediaFile jarg1_) {
		// Reads the fileName field of the MediaFileImpl directly.
		return mediaFile(jarg1).fileName;
	}

	public static final native void MediaFile_fileName_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final native long MediaFile_size_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_size_set(long jarg1, MediaFile jarg1_, long jarg2);

	public static final native int MediaFile_status_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_status_set(long jarg1, MediaFile jarg1_, int status);

	public static final native String MediaFile_key_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_key_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final native String MediaFile_encryptedFilePath_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_encryptedFilePath_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final native String MediaFile_originalFilePath_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_originalFilePath_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final native String MediaFile_decryptedFilePath_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_decryptedFilePath_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final native String MediaFile_publicKeyMd5_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_publicKeyMd5_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final String MediaFile_thumbnail_get(long jarg1, MediaFile jarg1_) {
		// Reads the thumbnail field as stored on the MediaFileImpl.
		return mediaFile(jarg1).thumbnail;
	}

	public static final native void MediaFile_thumbnail_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final String MediaFile_mime_get(long jarg1, MediaFile jarg1_) {
		// Reads the mime field as stored, so the type is whatever was recorded for the file.
		return mediaFile(jarg1).mime;
	}

	public static final native void MediaFile_mime_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final native String MediaFile_encryptedKey_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_encryptedKey_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final native String MediaFile_encryptionMethod_get(long jarg1, MediaFile jarg1_);

	public static final native void MediaFile_encryptionMethod_set(long jarg1, MediaFile jarg1_, String jarg2);

	public static final boolean MediaFile_isCanDownload(long jarg1, MediaFile jarg1_) {
		// The decision comes from MediaFileImpl.isCanDownload, evaluated on the object's state at
		// the moment of the call.
		return mediaFile(jarg1).isCanDownload();
	}

	public static final boolean MediaFile_isCanDecrypt(long jarg1, MediaFile jarg1_) {
		// Delegates to MediaFileImpl.isCanDecrypt on the same object.
		return mediaFile(jarg1).isCanDecrypt();
	}

	public static final boolean MediaFile_isCanView(long jarg1, MediaFile jarg1_) {
		// Delegates to MediaFileImpl.isCanView on the same object.
		return mediaFile(jarg1).isCanView();
	}

	public static final native boolean MediaFile_hasKeyToDecrypt(long jarg1, MediaFile jarg1_);

	public static final String MediaFile_filePathForView(long jarg1, MediaFile jarg1_) {
		// The path comes from MediaFileImpl.filePathForView, so it reflects the object's current
		// state.
		return mediaFile(jarg1).filePathForView();
	}

	public static final native boolean MediaFile_isEmpty(long jarg1, MediaFile jarg1_);

	public static final String MediaFile_timestampToUiText(long jarg1, MediaFile jarg1_) {
		// Formatted by MediaFileImpl.timestampToUiText on the object behind the handle.
		return mediaFile(jarg1).timestampToUiText();
	}

	public static final native int MediaFile_NormalStatus_get();

	public static final native int MediaFile_ArchivedStatus_get();

	public static final native int MediaFile_DeletedStatus_get();

	public static final native int MediaFile_UploadedToEmrStatus_get();

	public static final native int MediaFile_UploadedToQliqStorStatus_get();

	public static final native int MediaFile_UploadedToFaxStatus_get();

	public static final long MediaFileDao_selectOneWithId(int jarg1) {
		// The id goes unchanged to MediaFileImpl.selectOneWithId, and the result is registered
		// with no parent, so delete_MediaFile is its release.
		return Handles.add(MediaFileImpl.selectOneWithId(jarg1));
	}

	public static final native long new_MediaFileDao();

	public static final native void delete_MediaFileDao(long jarg1);


	public final static native void MediaFileManager_ResultCallback_run(long jarg1, MediaFileManager.ResultCallback jarg1_, int jarg2, String jarg3);

	public final static long new_MediaFileManager_ResultCallback() {
		// A bare Object; the code that runs on completion is the Java subclass passed to
		// MediaFileManager_download.
		return Handles.add(new Object());
	}

	public final static void delete_MediaFileManager_ResultCallback(long jarg1) {
		// Removes the bare callback handle.
		Handles.remove(jarg1);
	}

	/**
	 * The callback object is passed directly to MediaFileManagerImpl.download, so this has nothing
	 * to transfer.
	 */
	public static final void MediaFileManager_ResultCallback_change_ownership(MediaFileManager.ResultCallback obj, long cptr, boolean take_or_release) {
	}

	public static final void MediaFileManager_ResultCallback_director_connect(MediaFileManager.ResultCallback obj, long cptr, boolean mem_own, boolean weak_global) {
	}


	public final static native long new_GetFileWebService_ResultCallback();

	public final static native void delete_GetFileWebService_ResultCallback(long jarg1);

	public final static native void GetFileWebService_ResultCallback_run(long jarg1, GetFileWebService.ResultCallback jarg1_, long jarg2, QliqWebError jarg2_, String jarg3);

	public static final native void GetFileWebService_ResultCallback_change_ownership(GetFileWebService.ResultCallback obj, long cptr, boolean take_or_release);

	public static final native void GetFileWebService_ResultCallback_director_connect(GetFileWebService.ResultCallback obj, long cptr, boolean mem_own, boolean weak_global);

	public final static native void GetFileWebService_call(long jarg1, GetFileWebService jarg1_, String jarg2, String jarg3, long jarg4, GetFileWebService.ResultCallback jarg4_);

	public final static native long GetFileWebService_SWIGUpcast(long jarg1);

	public final static native long new_GetFileWebService__SWIG_0(long jarg1, WebClient jarg1_);

	public final static native long new_GetFileWebService__SWIG_1();

	public final static native void delete_GetFileWebService(long jarg1);

	public final static long MediaFileUploadDao_selectWithShareType(int jarg1, int jarg2, int jarg3) {
		// The three ints pass unchanged to MediaFileUploadImpl.selectWithShareType; the first is a
		// share type code from the ShareType getters below, and the list is registered with no
		// parent.
		return Handles.add(MediaFileUploadImpl.selectWithShareType(jarg1, jarg2, jarg3));
	}

	public final static native long MediaFileUploadDao_selectOneWithMediaFileId(int jarg1);

	public final static long MediaFileUploadDao_selectOneWithId(int jarg1) {
		// Registers a single upload with no parent, so delete_MediaFileUpload is its release.
		return Handles.add(MediaFileUploadImpl.selectOneWithId(jarg1));
	}

	public final static int MediaFileUploadDao_countWithShareType__SWIG_0(int jarg1) {
		// Returns MediaFileUploadImpl.countWithShareType as the int it gives, with no handle
		// involved.
		return MediaFileUploadImpl.countWithShareType(jarg1);
	}

	public final static native int MediaFileUploadDao_countWithShareType__SWIG_1(int jarg1, boolean jarg2);

	public final static native int MediaFileUploadDao_countWithShareTypeAndStatus(int jarg1, int jarg2);

	public final static native int MediaFileUploadDao_countSuccessfulWithShareType(int jarg1, boolean jarg2);

	public final static native long new_MediaFileUploadDao();

	public final static native void delete_MediaFileUploadDao(long jarg1);

	public final static native long new_MediaFileUploadVector__SWIG_0();

	public final static native long new_MediaFileUploadVector__SWIG_1(long jarg1);

	public final static long MediaFileUploadVector_size(long jarg1, MediaFileUploadVector jarg1_) {
		// Upload vectors come from MediaFileUploadDao_selectWithShareType and are read here as a
		// java.util.List.
		return vector(jarg1).size();
	}

	public final static native long MediaFileUploadVector_capacity(long jarg1, MediaFileUploadVector jarg1_);

	public final static native void MediaFileUploadVector_reserve(long jarg1, MediaFileUploadVector jarg1_, long jarg2);

	public final static native boolean MediaFileUploadVector_isEmpty(long jarg1, MediaFileUploadVector jarg1_);

	public final static native void MediaFileUploadVector_clear(long jarg1, MediaFileUploadVector jarg1_);

	public final static native void MediaFileUploadVector_add(long jarg1, MediaFileUploadVector jarg1_, long jarg2, MediaFileUpload jarg2_);

	public final static long MediaFileUploadVector_get(long jarg1, MediaFileUploadVector jarg1_, int jarg2) {
		// The upload handle this returns is read through upload(), so the listed objects have to
		// be MediaFileUploadImpl.
		return element(jarg1, jarg2);
	}

	public final static native void MediaFileUploadVector_set(long jarg1, MediaFileUploadVector jarg1_, int jarg2, long jarg3, MediaFileUpload jarg3_);

	public final static void delete_MediaFileUploadVector(long jarg1) {
		// Removes the vector handle; its element handles were registered with it as their parent.
		Handles.remove(jarg1);
	}

	public final static native long new_MediaFileUpload();

	public final static void delete_MediaFileUpload(long jarg1) {
		// Removes the upload handle; media file handles from MediaFileUpload_mediaFile_get were
		// registered with it as their parent.
		Handles.remove(jarg1);
	}

	public final static int MediaFileUpload_databaseId_get(long jarg1, MediaFileUpload jarg1_) {
		// Reads the databaseId field of the MediaFileUploadImpl directly.
		return upload(jarg1).databaseId;
	}

	public final static native void MediaFileUpload_databaseId_set(long jarg1, MediaFileUpload jarg1_, int jarg2);

	public final static long MediaFileUpload_mediaFile_get(long jarg1, MediaFileUpload jarg1_) {
		// Registers the upload's media file with the upload handle as parent; the MediaFile
		// getters then reach it through mediaFile().
		return Handles.add(upload(jarg1).mediaFile, jarg1);
	}

	public final static native void MediaFileUpload_mediaFile_set(long jarg1, MediaFileUpload jarg1_, long jarg2, MediaFile jarg2_);

	public final static String MediaFileUpload_uploadUuid_get(long jarg1, MediaFileUpload jarg1_) {
		// Reads the uploadUuid field as stored on the upload.
		return upload(jarg1).uploadUuid;
	}

	public final static native void MediaFileUpload_uploadUuid_set(long jarg1, MediaFileUpload jarg1_, String jarg2);


	public final static String MediaFileUpload_qliqStorQliqId_get(long jarg1, MediaFileUpload jarg1_) {
		// Reads the qliqStorQliqId field as stored on the upload.
		return upload(jarg1).qliqStorQliqId;
	}

	public final static native void MediaFileUpload_qliqStorQliqId_set(long jarg1, MediaFileUpload jarg1_, String jarg2);

	public final static int MediaFileUpload_status_get(long jarg1, MediaFileUpload jarg1_) {
		// Returns the stored status int, which is compared against the status getters below, not
		// the event codes.
		return upload(jarg1).status;
	}

	public final static native void MediaFileUpload_status_set(long jarg1, MediaFileUpload jarg1_, int status);

	public final static int MediaFileUpload_shareType_get(long jarg1, MediaFileUpload jarg1_) {
		// Returns the stored share type int, compared against the ShareType getters below.
		return upload(jarg1).shareType;
	}

	public final static native void MediaFileUpload_shareType_set(long jarg1, MediaFileUpload jarg1_, int shareType);

	public final static native String MediaFileUpload_rawUploadTargetJson_get(long jarg1, MediaFileUpload jarg1_);

	public final static native void MediaFileUpload_rawUploadTargetJson_set(long jarg1, MediaFileUpload jarg1_, String jarg2);

	public final static native String MediaFileUpload_statusMessage_get(long jarg1, MediaFileUpload jarg1_);

	public final static native void MediaFileUpload_statusMessage_set(long jarg1, MediaFileUpload jarg1_, String jarg2);

	public final static native boolean MediaFileUpload_isUploaded(long jarg1, MediaFileUpload jarg1_);

	public final static native boolean MediaFileUpload_canRetry(long jarg1, MediaFileUpload jarg1_);

	public final static boolean MediaFileUpload_isFailed(long jarg1, MediaFileUpload jarg1_) {
		// The failure test is MediaFileUploadImpl.isFailed, evaluated on the object's current
		// status.
		return upload(jarg1).isFailed();
	}

	public final static native boolean MediaFileUpload_isEmpty(long jarg1, MediaFileUpload jarg1_);

	public final static String MediaFileUpload_statusToUiText(long jarg1, MediaFileUpload jarg1_) {
		// The text comes from MediaFileUploadImpl.statusToUiText for the upload's current state.
		return upload(jarg1).statusToUiText();
	}

	/**
	 * Each group below is its own set of codes, from its getters. Compare against the getter
	 * for the matching group.
	 */
	public final static int MediaFileUpload_UnknownStatus_get() {
		return 0;
	}

	public final static int MediaFileUpload_PendingUploadStatus_get() {
		// A status of 1 means pending upload, while share type 1 means QliqStor, which is why each
		// group must be matched against its own getters.
		return 1;
	}

	public final static int MediaFileUpload_UploadingStatus_get() {
		return 2;
	}

	public final static int MediaFileUpload_UploadedToCloudStatus_get() {
		return 4;
	}

	public final static int MediaFileUpload_UploadToCloudFailedStatus_get() {
		// Here the failure code 3 comes before the success code 4, the reverse of the event codes,
		// where cloud failure is 4 and cloud success 5.
		return 3;
	}

	public final static int MediaFileUpload_ThirdPartySuccessStatus_get() {
		return 9;
	}

	public final static int MediaFileUpload_ThirdPartyFailureStatus_get() {
		// The highest status code, 10. The value 8 means a permanent failure as a status but a
		// third-party failure as an event type, so a number alone does not identify its group.
		return 10;
	}

	public final static int MediaFileUpload_FinalProcessingSuccesfulStatus_get() {
		// Final processing success is 5, placed between the cloud codes and the QliqStor failure
		// codes.
		return 5;
	}

	public final static int MediaFileUpload_TargetNotFoundStatus_get() {
		return 7;
	}

	public final static int MediaFileUpload_TemporaryQliqStorFailureErrorStatus_get() {
		return 6;
	}

	public final static int MediaFileUpload_PermanentQliqStorFailureErrorStatus_get() {
		// Temporary QliqStor failure is 6 and permanent is 8, with target-not-found at 7 between
		// them.
		return 8;
	}

	public final static int MediaFileUpload_ShareType_Unknown_get() {
		// Share types run from 0 to 3 in declaration order, unlike the status codes above.
		return 0;
	}

	public final static int MediaFileUpload_ShareType_QliqStor_get() {
		return 1;
	}

	public final static int MediaFileUpload_ShareType_Emr_get() {
		return 2;
	}

	public final static int MediaFileUpload_ShareType_Fax_get() {
		// Fax is the last share type, 3.
		return 3;
	}

	public final static native int MediaFileUpload_StatusForClient_None_get();

	public final static native int MediaFileUpload_StatusForClient_Success_get();

	public final static native int MediaFileUpload_StatusForClient_TemporaryFailure_get();

	public final static native int MediaFileUpload_StatusForClient_PermanentFailure_get();

	public final static native int MediaFileUpload_StatusForClient_ThirdPartySuccess_get();

	public final static native int MediaFileUpload_StatusForClient_ThirdPartyFailure_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_None_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_Misconfiguration_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_QueuedForDownload_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_Downloading_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_DownloadFailed_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_DecryptionFailed_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_PublicKeyMismatch_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_Stored_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_QueuedForThirdPartyUpload_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_RequestToThirdPartyFailed_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_WaitingForThirdPartyNotification_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_ThirdPartyFailed_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_ThirdPartySuccess_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_TargetObjectNotFound_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_BadRequest_get();

	public final static native int MediaFileUpload_OnQliqStorStatus_IOError_get();

	public final static native void UploadToQliqStorWebService_uploadFile(long jarg1, UploadToQliqStorWebService jarg1_, long jarg2, UploadToQliqStorWebService.UploadParams jarg2_, long jarg3, MediaFile jarg3_, long jarg4, UploadToQliqStorWebService.ResultCallback jarg4_);

	public final static long UploadToQliqStorWebService_SWIGUpcast(long jarg1) {
		// Same handle for base and derived types.
		return jarg1;
	}

	public final static native long new_UploadToQliqStorWebService__SWIG_0(long jarg1, WebClient jarg1_);

	public final static native long new_UploadToQliqStorWebService__SWIG_1();

	public final static void delete_UploadToQliqStorWebService(long jarg1) {
		// The service handle comes from the native creators; this removes it from Handles.
		Handles.remove(jarg1);
	}


	public final static long new_UploadToQliqStorWebService_ResultCallback() {
		// A bare Object; the Java callback reaches the upload code through the task methods below.
		return Handles.add(new Object());
	}

	public final static void delete_UploadToQliqStorWebService_ResultCallback(long jarg1) {
		// Removes the bare callback handle.
		Handles.remove(jarg1);
	}

	public final static native void UploadToQliqStorWebService_ResultCallback_run(long jarg1, UploadToQliqStorWebService.ResultCallback jarg1_, long jarg2, QliqWebError jarg2_);

	/**
	 * The callback object is passed directly to the UploadToQliqStorTaskImpl methods, so there is
	 * nothing to transfer.
	 */
	public static final void UploadToQliqStorWebService_ResultCallback_change_ownership(UploadToQliqStorWebService.ResultCallback obj, long cptr, boolean take_or_release) {
	}

	public static final void UploadToQliqStorWebService_ResultCallback_director_connect(UploadToQliqStorWebService.ResultCallback obj, long cptr, boolean mem_own, boolean weak_global) {
	}

	public final static long new_UploadToQliqStorWebService_UploadParams() {
		// Registers an empty Params object that the setters below fill in before it is passed to
		// UploadToQliqStorTask_uploadFile or uploadConversation.
		return Handles.add(new UploadToQliqStorTaskImpl.Params());
	}

	public final static void delete_UploadToQliqStorWebService_UploadParams(long jarg1) {
		// Removes only the params handle; emr and fax targets assigned into it are objects in
		// their own right with their own handles.
		Handles.remove(jarg1);
	}

	public final static long new_UploadToQliqStorWebService_UploadParams_EmrTarget() {
		// An EMR target is a plain Row keyed by "uuid", "hl7_id", "name" and "type", and becomes
		// part of the params only through UploadParams_emr_set.
		return Handles.add(new Row());
	}

	public final static void delete_UploadToQliqStorWebService_UploadParams_EmrTarget(long jarg1) {
		// Removes the target's handle. A Params object it was assigned to still holds the Row
		// itself, since emr_set stored the object and not the handle.
		Handles.remove(jarg1);
	}

	public final static native String UploadToQliqStorWebService_UploadParams_uploadUuid_get(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_);

	public final static void UploadToQliqStorWebService_UploadParams_uploadUuid_set(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_, String jarg2) {
		// Stored under "upload_uuid" in the params, which here acts as a Row.
		row(jarg1).set("upload_uuid", jarg2);
	}

	public final static String UploadToQliqStorWebService_UploadParams_qliqStorQliqId_get(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_) {
		// Reads back what the qliqStorQliqId setter stored, so this field round-trips through the
		// same key.
		return row(jarg1).text("qliqstor_qliq_id");
	}

	public final static void UploadToQliqStorWebService_UploadParams_qliqStorQliqId_set(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_, String jarg2) {
		// The key is "qliqstor_qliq_id", not the "qliq_stor_qliq_id" that the usual snake_case
		// pattern would give.
		row(jarg1).set("qliqstor_qliq_id", jarg2);
	}

	public final static native String UploadToQliqStorWebService_UploadParams_qliqStorDeviceUuid_get(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_);

	public final static void UploadToQliqStorWebService_UploadParams_qliqStorDeviceUuid_set(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_, String jarg2) {
		// Stored under "qliqstor_device_uuid", next to the qliqstor_qliq_id key in the same params
		// Row.
		row(jarg1).set("qliqstor_device_uuid", jarg2);
	}

	public final static native boolean UploadToQliqStorWebService_UploadParams_isEmrUpload(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_);

	public final static native boolean UploadToQliqStorWebService_UploadParams_isFaxUpload(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_);

	public static final native String UploadToQliqStorWebService_UploadParams_EmrTarget_uuid_get(long jarg1, UploadToQliqStorWebService.UploadParams.EmrTarget jarg1_);

	public static final void UploadToQliqStorWebService_UploadParams_EmrTarget_uuid_set(long jarg1, UploadToQliqStorWebService.UploadParams.EmrTarget jarg1_, String jarg2) {
		// Written to the target Row; the change reaches any params the target was already assigned
		// to, because emr_set stores the same object.
		row(jarg1).set("uuid", jarg2);
	}

	public static final native String UploadToQliqStorWebService_UploadParams_EmrTarget_hl7Id_get(long jarg1, UploadToQliqStorWebService.UploadParams.EmrTarget jarg1_);

	public static final void UploadToQliqStorWebService_UploadParams_EmrTarget_hl7Id_set(long jarg1, UploadToQliqStorWebService.UploadParams.EmrTarget jarg1_, String jarg2) {
		// Stored under "hl7_id", the same key patients use for their HL7 id.
		row(jarg1).set("hl7_id", jarg2);
	}

	public static final native String UploadToQliqStorWebService_UploadParams_EmrTarget_name_get(long jarg1, UploadToQliqStorWebService.UploadParams.EmrTarget jarg1_);

	public static final void UploadToQliqStorWebService_UploadParams_EmrTarget_name_set(long jarg1, UploadToQliqStorWebService.UploadParams.EmrTarget jarg1_, String jarg2) {
		// Stored under "name" in the target Row.
		row(jarg1).set("name", jarg2);
	}

	public static final native String UploadToQliqStorWebService_UploadParams_EmrTarget_type_get(long jarg1, UploadToQliqStorWebService.UploadParams.EmrTarget jarg1_);

	public static final void UploadToQliqStorWebService_UploadParams_EmrTarget_type_set(long jarg1, UploadToQliqStorWebService.UploadParams.EmrTarget jarg1_, String jarg2) {
		// Stored under "type" in the target Row as the caller's text, with no check against a list
		// of types.
		row(jarg1).set("type", jarg2);
	}

	public final static native long UploadToQliqStorWebService_UploadParams_emr_get(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_);

	public final static void UploadToQliqStorWebService_UploadParams_emr_set(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_, long jarg2, UploadToQliqStorWebService.UploadParams.EmrTarget jarg2_) {
		// Assigns the target's Row object itself, not a copy, so later writes through the target
		// handle are seen by these params. Assigning again replaces the previous target.
		uploadParams(jarg1).emr = row(jarg2);
	}

	public final static long new_UploadToQliqStorWebService_UploadParams_FaxTarget() {
		// A fax target is a plain Row keyed by "number", "voice_number", "contact_name",
		// "organization" and "subject".
		return Handles.add(new Row());
	}

	public final static void delete_UploadToQliqStorWebService_UploadParams_FaxTarget(long jarg1) {
		// Removes the fax target handle; params it was assigned to keep the Row object.
		Handles.remove(jarg1);
	}

	public final static native long UploadToQliqStorWebService_UploadParams_fax_get(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_);

	public final static void UploadToQliqStorWebService_UploadParams_fax_set(long jarg1, UploadToQliqStorWebService.UploadParams jarg1_, long jarg2, UploadToQliqStorWebService.UploadParams.FaxTarget jarg2_) {
		// Assigns the fax target's Row object by reference, as emr_set does for EMR targets.
		uploadParams(jarg1).fax = row(jarg2);
	}

	public static final native String UploadToQliqStorWebService_UploadParams_FaxTarget_number_get(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_);

	public static final void UploadToQliqStorWebService_UploadParams_FaxTarget_number_set(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_, String jarg2) {
		// Stored under "number", whereas a fax contact keeps its fax number under "fax_number".
		row(jarg1).set("number", jarg2);
	}

	public static final native String UploadToQliqStorWebService_UploadParams_FaxTarget_voiceNumber_get(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_);

	public static final void UploadToQliqStorWebService_UploadParams_FaxTarget_voiceNumber_set(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_, String jarg2) {
		// Stored under "voice_number", the same key a fax contact uses.
		row(jarg1).set("voice_number", jarg2);
	}

	public static final native String UploadToQliqStorWebService_UploadParams_FaxTarget_contactName_get(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_);

	public static final void UploadToQliqStorWebService_UploadParams_FaxTarget_contactName_set(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_, String jarg2) {
		// Stored under "contact_name", the same key a fax contact uses.
		row(jarg1).set("contact_name", jarg2);
	}

	public static final native String UploadToQliqStorWebService_UploadParams_FaxTarget_organization_get(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_);

	public static final void UploadToQliqStorWebService_UploadParams_FaxTarget_organization_set(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_, String jarg2) {
		// Stored under "organization" in the fax target Row.
		row(jarg1).set("organization", jarg2);
	}

	public static final native String UploadToQliqStorWebService_UploadParams_FaxTarget_subject_get(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_);

	public static final void UploadToQliqStorWebService_UploadParams_FaxTarget_subject_set(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_, String jarg2) {
		// Stored under "subject"; the body setter is a native declaration.
		row(jarg1).set("subject", jarg2);
	}

	public static final native String UploadToQliqStorWebService_UploadParams_FaxTarget_body_get(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_);

	public static final native void UploadToQliqStorWebService_UploadParams_FaxTarget_body_set(long jarg1, UploadToQliqStorWebService.UploadParams.FaxTarget jarg1_, String jarg2);


	public static final void UploadToQliqStorTask_processChangeNotification(String jarg1, String jarg2) {
		// Only the second string reaches UploadToQliqStorTaskImpl.processChangeNotification.
		UploadToQliqStorTaskImpl.processChangeNotification(jarg2);
	}

	public static final long new_UploadToQliqStorTask() {
		// The task carries no state; each upload call brings its params, arguments and callback.
		return Handles.add(new Object());
	}

	public static final void delete_UploadToQliqStorTask(long jarg1) {
		// Removes the bare task handle.
		Handles.remove(jarg1);
	}

	public static final void UploadToQliqStorTask_uploadFile(long jarg1, UploadToQliqStorTask jarg1_, long jarg2, UploadToQliqStorWebService.UploadParams jarg2_, String jarg3, String jarg4, String jarg5, String jarg6, long jarg7, UploadToQliqStorWebService.ResultCallback jarg7_) {
		// Passes the Params object, the four strings in order and the Java callback; the task,
		// params and callback handles are looked up only for the params.
		UploadToQliqStorTaskImpl.uploadFile(uploadParams(jarg2), jarg3, jarg4, jarg5, jarg6, jarg7_);
	}

	public static final void UploadToQliqStorTask_uploadConversation(long jarg1, UploadToQliqStorTask jarg1_, long jarg2, UploadToQliqStorWebService.UploadParams jarg2_, long jarg3, ExportConversation.ConversationMessageList jarg3_, String jarg4, long jarg5, UploadToQliqStorWebService.ResultCallback jarg5_) {
		// From the message list only the "conversation_uuid" text is read, so
		// ExportConversation_ConversationMessageList_conversationUuid_set has to run before this
		// call; the string jarg4 and the callback follow unchanged.
		UploadToQliqStorTaskImpl.uploadConversation(uploadParams(jarg2), row(jarg3).text("conversation_uuid"), jarg4, jarg5_);
	}

	public static final void UploadToQliqStorTask_reupload(long jarg1, UploadToQliqStorTask jarg1_, long jarg2, MediaFileUpload jarg2_, String jarg3, long jarg4, UploadToQliqStorWebService.ResultCallback jarg4_) {
		// Passes the existing MediaFileUploadImpl, the string and the callback to
		// UploadToQliqStorTaskImpl.reupload.
		UploadToQliqStorTaskImpl.reupload(upload(jarg2), jarg3, jarg4_);
	}

	public static final native int UploadToQliqStorResponse_SuccessUploaderErrorCode_get();

	public static final native int UploadToQliqStorResponse_BadRequestUploaderErrorCode_get();

	public static final native int UploadToQliqStorResponse_WrongKeyUploaderErrorCode_get();

	public static final native int UploadToQliqStorResponse_CorruptedUploadUploaderErrorCode_get();

	public static final native int UploadToQliqStorResponse_DecryptionFailedUploaderErrorCode_get();

	public static final native int UploadToQliqStorResponse_ThirdPartyFailureErrorCode_get();

	public static final native long new_UploadToQliqStorResponse();

	public static final native void delete_UploadToQliqStorResponse(long jarg1);


	public final static long new_ExportConversation_ConversationMessageList() {
		// A message list is a plain Row; its conversation uuid is what
		// UploadToQliqStorTask_uploadConversation reads.
		return Handles.add(new Row());
	}

	public final static void delete_ExportConversation_ConversationMessageList(long jarg1) {
		// Removes the list handle; the upload call already read the uuid text out of it.
		Handles.remove(jarg1);
	}

	public final static native String ExportConversation_ConversationMessageList_conversationUuid_get(long jarg1, ExportConversation.ConversationMessageList jarg1_);

	public final static void ExportConversation_ConversationMessageList_conversationUuid_set(long jarg1, ExportConversation.ConversationMessageList jarg1_, String jarg2) {
		// Stored under "conversation_uuid", the key UploadToQliqStorTask_uploadConversation reads.
		row(jarg1).set("conversation_uuid", jarg2);
	}

	public final static native long ExportConversation_ConversationMessageList_messageUuids_get(long jarg1, ExportConversation.ConversationMessageList jarg1_);

	public final static native void ExportConversation_ConversationMessageList_messageUuids_set(long jarg1, ExportConversation.ConversationMessageList jarg1_, long jarg2, StringVector jarg2_);

	public final static native long new_ExportConversation();

	public final static native void delete_ExportConversation(long jarg1);

	public final static native boolean ExportConversation_toRtf__SWIG_1(long jarg1, ExportConversation.ConversationMessageList jarg1_, String jarg2);

	public final static native String ExportConversation_toRtf__SWIG_0(long jarg1, ExportConversation.ConversationMessageList jarg1_);

	public final static native long new_GetContactPubKeyWebService_ResultCallback();

	public final static native void delete_GetContactPubKeyWebService_ResultCallback(long jarg1);

	public final static native void GetContactPubKeyWebService_ResultCallback_run(long jarg1, GetContactPubKeyWebService.ResultCallback jarg1_, long jarg2, QliqWebError jarg2_, String jarg3);

	public static final native void GetContactPubKeyWebService_ResultCallback_change_ownership(GetContactPubKeyWebService.ResultCallback obj, long cptr, boolean take_or_release);

	public static final native void GetContactPubKeyWebService_ResultCallback_director_connect(GetContactPubKeyWebService.ResultCallback obj, long cptr, boolean mem_own, boolean weak_global);

	public final static native long new_GetContactPubKeyWebService__SWIG_0(long jarg1, WebClient jarg1_);

	public final static native void delete_GetContactPubKeyWebService(long jarg1);

	public final static native void GetContactPubKeyWebService_call(long jarg1, GetContactPubKeyWebService jarg1_, String jarg2, long jarg3, GetContactPubKeyWebService.ResultCallback jarg3_);

	public final static native long GetContactPubKeyWebService_SWIGUpcast(long jarg1);

	public static final native void GetDeviceStatusWebService_processResponse( String jarg1);


	public static final void ChangeNotificationProcessor_setListener(long jarg1, ChangeNotificationProcessor jarg1_, long jarg2, ChangeNotificationListener jarg2_) {
		// Hands the Java listener object to the processor, not the listener's handle, so the
		// processor calls the Java object itself.
		changeNotificationProcessor(jarg1).setListener(jarg2_);
	}

	public static final native void ChangeNotificationProcessor_processOne__SWIG_0(long jarg1, ChangeNotificationProcessor jarg1_, int jarg2);

	public static final native void ChangeNotificationProcessor_processOne__SWIG_1(long jarg1, ChangeNotificationProcessor jarg1_);

	public static final native void ChangeNotificationProcessor_setDontLoadNextFromDatabase(long jarg1, ChangeNotificationProcessor jarg1_, boolean jarg2, String jarg3);

	public static final native void ChangeNotificationProcessor_setDeviceUuid(long jarg1, ChangeNotificationProcessor jarg1_, String jarg2);

	public static final void ChangeNotificationProcessor_onSessionStarted(long jarg1, ChangeNotificationProcessor jarg1_) {
		// Forwards to the processor behind the handle with no arguments.
		changeNotificationProcessor(jarg1).onSessionStarted();
	}

	public static final native void ChangeNotificationProcessor_onSessionFinishing(long jarg1, ChangeNotificationProcessor jarg1_);

	public static final void ChangeNotificationProcessor_onSipMessage(long jarg1, ChangeNotificationProcessor jarg1_, String jarg2) {
		// The SIP message string passes to the processor unchanged.
		changeNotificationProcessor(jarg1).onSipMessage(jarg2);
	}

	public static final void ChangeNotificationProcessor_onProcessingFinished(long jarg1, ChangeNotificationProcessor jarg1_, int jarg2, int jarg3) {
		// Both ints pass to the processor unchanged and in the same order.
		changeNotificationProcessor(jarg1).onProcessingFinished(jarg2, jarg3);
	}

	public static final native void ChangeNotificationProcessor_onNetworkChanged(long jarg1, ChangeNotificationProcessor jarg1_, boolean jarg2);

	public static final native void ChangeNotificationProcessor_onForegroundStatusChanged(long jarg1, ChangeNotificationProcessor jarg1_, boolean jarg2);

	public static final long new_ChangeNotificationProcessor__SWIG_0(String jarg1) {
		// Registers a new ChangeNotificationProcessorImpl; the string argument does not reach it.
		return Handles.add(new ChangeNotificationProcessorImpl());
	}

	public static final native long new_ChangeNotificationProcessor__SWIG_1();

	public static final void delete_ChangeNotificationProcessor(long jarg1) {
		// Removes the processor handle. NetworkMonitor_notifyNetworkChanged reaches its processor
		// through ChangeNotificationProcessorImpl.current, not through this handle.
		Handles.remove(jarg1);
	}


	public static final native void WebLogRecordDao_insertRequestToQueue(int jarg1, int jarg2, int jarg3, String jarg4, String jarg5);

	public static final native int  WebLogRecordDao_insertRequest( int jarg1, int jarg2, String jarg3, String jarg4);

	public static final native boolean  WebLogRecordDao_updateResponse( int jarg1, int jarg2, int jarg3, int jarg4, String jarg5);

	public static final native void WebLogRecordDao_updateResponseInQueue(int jarg1, int jarg2, int jarg3, int jarg4, String jarg5);

	public static final native boolean  WebLogRecordDao_updateJsonError( int jarg1, int jarg2);

	public static final native void WebLogRecordDao_updateJsonErrorInQueue(int jarg1, int jarg2);

	public static final native boolean  WebLogRecordDao_flushQueueToDatabase();

	public static final native long new_WebLogRecordDao();

	public static final native void delete_WebLogRecordDao(long jarg1);

	public static final native int WebLogRecord_GetHttpMethod_get();

	public static final native int WebLogRecord_DeleteHttpMethod_get();

	public static final native int WebLogRecord_NoneHttpMethod_get();

	public static final native int WebLogRecord_PostHttpMethod_get();

	public static final native int WebLogRecord_PutHttpMethod_get();

	public static final native long new_WebLogRecord();

	public static final native void delete_WebLogRecord(long jarg1);

	public static final long  UploadToEmrWebService_SWIGUpcast( long jarg1) {
		// Same handle for base and derived types.
		return jarg1;
	}

	public static final native long new_UploadToEmrWebService_ConversationMessageList();

	public static final native void  delete_UploadToEmrWebService_ConversationMessageList( long jarg1);

	public static final native String UploadToEmrWebService_ConversationMessageList_conversationUuid_get(long jarg1, UploadToEmrWebService.ConversationMessageList jarg1_);

	public static final native void UploadToEmrWebService_ConversationMessageList_conversationUuid_set(long jarg1, UploadToEmrWebService.ConversationMessageList jarg1_, String jarg2);

	public static final native long UploadToEmrWebService_ConversationMessageList_messageUuids_get(long jarg1, UploadToEmrWebService.ConversationMessageList jarg1_);

	public static final native void UploadToEmrWebService_ConversationMessageList_messageUuids_set(long jarg1, UploadToEmrWebService.ConversationMessageList jarg1_, long jarg2, StringVector jarg2_);

	public static final native long new_UploadToEmrWebService_UploadParams();

	public static final native void  delete_UploadToEmrWebService_UploadParams( long jarg1);

	public static final native long  UploadToEmrWebService_UploadParams_SWIGUpcast( long jarg1);

	public static final native long new_UploadToEmrWebService__SWIG_0(long jarg1, WebClient jarg1_);

	public static final long new_UploadToEmrWebService__SWIG_1() {
		// A bare Object registered so the proxy has a handle to hold and later delete.
		return Handles.add(new Object());
	}

	public static final void  delete_UploadToEmrWebService( long jarg1) {
		// Removes the bare service handle.
		Handles.remove(jarg1);
	}


	public static final native long new_SearchPatientsWebService_Result();

	public static final void delete_SearchPatientsWebService_Result(long jarg1) {
		// Removes a result handle. patients and emrSource handles taken from it were registered
		// with it as their parent.
		Handles.remove(jarg1);
	}

	public final static native long new_GetContactPubKeyWebService__SWIG_1();


  /**
   * Wired up the upcall path from native code to Java. It is private because the static block
   * below is its only caller; with the core in Java there is nothing left to wire.
   */
  private final static void swig_module_init() {
  }

  static {
    // Runs once, when this class is first initialised, and before any other method here can be
    // called.
    swig_module_init();
  }
}
