/*
 * Plain stand-in for the native game engine (libgame): it draws no board and runs no game rules.
 * It offers every JNI native the Java side declares, answers each one plainly, and calls back into
 * Java where the Java side waits for the engine: after refreshWithGameID and openStoreMenu it fires
 * the start and finish native events through GameshowBindings.fireNativeEvent, so the game screen
 * leaves its loading state. Gift lookups are answered from the Java side's own economy bindings.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define BINDINGS_CLASS "com/meldelix/gswf/jni/GameshowBindings"

/* Game states as GameshowGameView numbers them. */
#define VIEW_STATE 6

static int s_gameState = 0;
static char *s_storageDir = NULL;
static jlong s_gameID = 0;
static jboolean s_isIphone5 = JNI_FALSE;

/* Calls GameshowBindings.fireNativeEvent(type, start); an exception is left pending for Java. */
static void fireNativeEvent(JNIEnv *env, const char *type, jboolean start)
{
    jclass cls = (*env)->FindClass(env, BINDINGS_CLASS);
    if (cls == NULL) {
        return;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "fireNativeEvent", "(Ljava/lang/String;Z)V");
    if (mid == NULL) {
        return;
    }
    jstring jtype = (*env)->NewStringUTF(env, type);
    if (jtype == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, cls, mid, jtype, start);
    (*env)->DeleteLocalRef(env, jtype);
    (*env)->DeleteLocalRef(env, cls);
}

/* Runs one engine activity: the start event, then the finish event. */
static void runActivity(JNIEnv *env, const char *type)
{
    fireNativeEvent(env, type, JNI_TRUE);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    s_gameState = VIEW_STATE;
    fireNativeEvent(env, type, JNI_FALSE);
}

/* GameshowBindings.getPrizeByID(prizeID), or NULL. */
static jobject getPrizeByID(JNIEnv *env, jint prizeID)
{
    jclass cls = (*env)->FindClass(env, BINDINGS_CLASS);
    if (cls == NULL) {
        return NULL;
    }
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "getPrizeByID", "(I)Lcom/meldelix/sdk/economy/model/Good;");
    if (mid == NULL) {
        return NULL;
    }
    jobject good = (*env)->CallStaticObjectMethod(env, cls, mid, prizeID);
    (*env)->DeleteLocalRef(env, cls);
    return good;
}

/* Calls a no-argument String getter on obj. */
static jstring callStringGetter(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        return NULL;
    }
    return (jstring) (*env)->CallObjectMethod(env, obj, mid);
}

/* The code or name of the prize with this id, or NULL when there is none. */
static jstring getPrizeField(JNIEnv *env, jint prizeID, const char *getter)
{
    jobject good = getPrizeByID(env, prizeID);
    if (good == NULL) {
        return NULL;
    }
    jstring value = callStringGetter(env, good, getter);
    (*env)->DeleteLocalRef(env, good);
    return value;
}

/* ---- com.meldelix.gswf.jni.GameshowJNIBridge ---- */

JNIEXPORT jint JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_getCurrentGameState(JNIEnv *env, jclass cls)
{
    return s_gameState;
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_gameBackButtonPressed(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jboolean JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_canHandleBackButton(JNIEnv *env, jclass cls)
{
    /* The engine has no screen of its own to go back from, so the framework handles back. */
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_setStorageDir(JNIEnv *env, jclass cls, jstring path)
{
    free(s_storageDir);
    s_storageDir = NULL;
    if (path == NULL) {
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    if (chars == NULL) {
        return;
    }
    s_storageDir = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
}

JNIEXPORT jstring JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_getStorageDir(JNIEnv *env, jclass cls)
{
    return s_storageDir == NULL ? NULL : (*env)->NewStringUTF(env, s_storageDir);
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_resetMasteryData(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_refreshWithGameID(JNIEnv *env, jclass cls, jlong gameID)
{
    s_gameID = gameID;
    runActivity(env, "refreshWithGame");
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_resetLocData(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_resetPointsDisplay(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_resetUserPrizes(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_resetCoinsDisplay(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_openStoreMenu(JNIEnv *env, jclass cls)
{
    runActivity(env, "iapStoreView");
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_showCoinsConvertedAnimation(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_showAcceptedGiftsConfirmation(JNIEnv *env, jclass cls, jstring json)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_setIsIphone5(JNIEnv *env, jclass cls, jboolean isIphone5)
{
    s_isIphone5 = isIphone5;
}

JNIEXPORT void JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_showSimpleConfirmationWithTitleAndContent(JNIEnv *env, jclass cls, jstring title, jstring content)
{
}

JNIEXPORT jstring JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_getPrizeCodeByPrizeID(JNIEnv *env, jclass cls, jint prizeID)
{
    return getPrizeField(env, prizeID, "getCode");
}

JNIEXPORT jstring JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_getPrizeNameByPrizeID(JNIEnv *env, jclass cls, jint prizeID)
{
    return getPrizeField(env, prizeID, "getName");
}

/* The cost of the gift item that grants this prize, or 0 when no gift item grants it. */
JNIEXPORT jint JNICALL Java_com_meldelix_gswf_jni_GameshowJNIBridge_getGiftCostByPrizeID(JNIEnv *env, jclass cls, jint prizeID)
{
    jint cost = 0;
    jstring code = getPrizeField(env, prizeID, "getCode");
    if (code == NULL) {
        return 0;
    }
    jclass bindings = (*env)->FindClass(env, BINDINGS_CLASS);
    if (bindings == NULL) {
        return 0;
    }
    jmethodID load = (*env)->GetStaticMethodID(env, bindings, "loadGiftItems", "()[Lcom/meldelix/gswf/jni/PrizeCodeItem;");
    if (load == NULL) {
        return 0;
    }
    jobjectArray items = (jobjectArray) (*env)->CallStaticObjectMethod(env, bindings, load);
    if (items == NULL) {
        return 0;
    }
    jclass stringClass = (*env)->GetObjectClass(env, code);
    jmethodID equals = (*env)->GetMethodID(env, stringClass, "equals", "(Ljava/lang/Object;)Z");
    jsize count = (*env)->GetArrayLength(env, items);
    for (jsize i = 0; i < count && !(*env)->ExceptionCheck(env); i++) {
        jobject item = (*env)->GetObjectArrayElement(env, items, i);
        if (item == NULL) {
            continue;
        }
        jstring prizeCode = callStringGetter(env, item, "getPrizeCode");
        if (prizeCode != NULL && (*env)->CallBooleanMethod(env, code, equals, prizeCode)) {
            jclass itemClass = (*env)->GetObjectClass(env, item);
            jmethodID getCost = (*env)->GetMethodID(env, itemClass, "getCost", "()I");
            if (getCost != NULL) {
                cost = (*env)->CallIntMethod(env, item, getCost);
            }
            (*env)->DeleteLocalRef(env, itemClass);
            (*env)->DeleteLocalRef(env, prizeCode);
            (*env)->DeleteLocalRef(env, item);
            break;
        }
        if (prizeCode != NULL) {
            (*env)->DeleteLocalRef(env, prizeCode);
        }
        (*env)->DeleteLocalRef(env, item);
    }
    (*env)->DeleteLocalRef(env, stringClass);
    (*env)->DeleteLocalRef(env, items);
    (*env)->DeleteLocalRef(env, bindings);
    (*env)->DeleteLocalRef(env, code);
    return cost;
}

/* ---- com.meldelix.wfframework.jni.WFBindings ---- */

JNIEXPORT void JNICALL Java_com_meldelix_wfframework_jni_WFBindings_nativeRunAllTests(JNIEnv *env, jclass cls)
{
    /* The stand-in holds no engine tests. */
}

/*
 * ---- Listeners that hand results to native callbacks ----
 * Each result comes with the engine's callback and context pointers. The Java side never sets them
 * (they stay 0), so there is no callback to run and the result is dropped.
 */

JNIEXPORT void JNICALL Java_com_meldelix_api_ExternalSn_00024ExternalSnJNIListener_notifyOnComplete(JNIEnv *env, jobject self,
        jlong function, jlong context, jstring response, jint error, jstring message)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_api_Leaderboard_00024LeaderboardJNIListener_notifyOnComplete(JNIEnv *env, jobject self,
        jlong function, jlong context, jstring response, jint error, jstring message)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_api_Match_00024MatchJNIListener_notifyOnComplete(JNIEnv *env, jobject self,
        jlong function, jlong context, jstring response, jint error, jstring message)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_api_Friends_00024FriendsJNIListener_notifyOnComplete(JNIEnv *env, jobject self,
        jlong function, jlong context, jstring response, jint error, jstring message)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_api_Zids_00024ZidsJNIListener_notifyOnComplete(JNIEnv *env, jobject self,
        jlong function, jlong context, jstring response, jint error, jstring message)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_api_Neighbors_00024NeighborsJNIListener_notifyOnComplete(JNIEnv *env, jobject self,
        jlong function, jlong context, jstring response, jint error, jstring message)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_api_Track_00024TrackJNIListener_notifyOnComplete(JNIEnv *env, jobject self,
        jlong function, jlong context, jstring action, jstring json, jint status, jstring message)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_core_anon_AnonymousAuth_00024AnonymousAuthJNIListener_notifyComplete(JNIEnv *env, jobject self,
        jlong response, jstring zid, jstring error, jint code)
{
}

/* ---- com.meldelix.core.net.jni ---- */

JNIEXPORT void JNICALL Java_com_meldelix_core_net_jni_ZNetResponseListener_notifyComplete(JNIEnv *env, jobject self,
        jlong response, jboolean success, jlong length)
{
}

JNIEXPORT jobjectArray JNICALL Java_com_meldelix_core_net_jni_ZNetClient_notifyQueueIsReady(JNIEnv *env, jobject self,
        jlong client, jobjectArray queue, jint count)
{
    /* No change to the queue: null tells the client to send it as it is. */
    return NULL;
}

/* ---- com.meldelix.sdk.economy.jni ---- */

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onStartupInitiatedNative(JNIEnv *env, jobject self, jlong handle)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onStartupSucceededNative(JNIEnv *env, jobject self, jlong handle)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onStartupFailedNative(JNIEnv *env, jobject self, jlong handle,
        jint error, jstring description)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onRestoreNonConsumablePurchasesInitiatedNative(JNIEnv *env, jobject self,
        jlong handle)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onRestoreNonConsumablePurchasesErrorNative(JNIEnv *env, jobject self,
        jlong handle, jint error, jstring description)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onPurchaseErrorNative(JNIEnv *env, jobject self, jlong handle,
        jstring itemCode, jint error, jstring description)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onPurchaseWarningNative(JNIEnv *env, jobject self, jlong handle,
        jstring itemCode)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onPurchaseCancelNative(JNIEnv *env, jobject self, jlong handle,
        jstring itemCode)
{
}

JNIEXPORT jboolean JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_handlePurchaseNative(JNIEnv *env, jobject self, jlong handle,
        jobject purchase)
{
    /* The engine does not take the purchase over. */
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onPurchaseFinishedNative(JNIEnv *env, jobject self, jlong handle,
        jobject purchase)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyListenerJNIProxy_onRefundNative(JNIEnv *env, jobject self, jlong handle,
        jobject purchase)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyGenericRequestListenerJNIProxy_onSuccessNative(JNIEnv *env, jobject self, jlong handle)
{
}

JNIEXPORT void JNICALL Java_com_meldelix_sdk_economy_jni_EconomyGenericRequestListenerJNIProxy_onErrorNative(JNIEnv *env, jobject self, jlong handle,
        jint error, jstring description)
{
}
