/*
 * Stand-in for the native game engine, libixvoVikAndroid.so; the engine itself is not rebuilt.
 * Each native method declared under src/main/java logs its name and arguments through
 * android.util.Log.i with the tag "engine", so a run or a test can read what reached the engine.
 * Byte results are 0, but OnGetBuildTarget and OnGetBuildTargetSDK give BUILD_TARGET, the target
 * this library is compiled for (a -D define; a Support.Platform value). No printf: see NOTES.md.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* Logs name(arguments); each letter of types is one argument: i an int or byte, f a float,
 * S a Java string, o any other object (shown as object or null). */
static void say ( JNIEnv *env, const char *name, const char *types, ... )
{
	char line[4096], *p = line, *end = line + sizeof line - 2;
	va_list args;
	va_start ( args, types );
	p += snprintf ( p, end - p, "%s(", name );
	for ( const char *t = types; *t && p < end; ++t )
	{
		const char *sep = t == types ? "" : ", ";
		if ( *t == 'i' ) p += snprintf ( p, end - p, "%s%d", sep, va_arg ( args, int ) );
		else if ( *t == 'f' ) p += snprintf ( p, end - p, "%s%g", sep, va_arg ( args, double ) );
		else
		{
			jobject o = va_arg ( args, jobject );
			const char *s = !o ? "null" : *t == 'o' ? "object" : ( *env )->GetStringUTFChars ( env, o, NULL );
			p += snprintf ( p, end - p, "%s%s", sep, s );
			if ( o && *t == 'S' ) ( *env )->ReleaseStringUTFChars ( env, o, s );
		}
	}
	va_end ( args );
	if ( p > end ) p = end;
	p[0] = ')';
	p[1] = 0;
	jclass log = ( *env )->FindClass ( env, "android/util/Log" );
	jmethodID i = ( *env )->GetStaticMethodID ( env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I" );
	( *env )->CallStaticIntMethod ( env, log, i, ( *env )->NewStringUTF ( env, "engine" ), ( *env )->NewStringUTF ( env, line ) );
}

#define MAIN(name) JNIEXPORT void JNICALL Java_com_ixvovik_android_eMainActivity_##name
#define SAY(name, ...) say ( env, #name, __VA_ARGS__ )

MAIN(OnInitialize) ( JNIEnv *env, jclass c, jobject activity, jobject assets, jstring files, jstring device, jstring version, jint width, jint height )
{ SAY ( eMainActivity.OnInitialize, "ooSSSii", activity, assets, files, device, version, width, height ); }
MAIN(OnInitializePushNotifications) ( JNIEnv *env, jclass c, jstring token ) { SAY ( eMainActivity.OnInitializePushNotifications, "S", token ); }
JNIEXPORT jbyte JNICALL Java_com_ixvovik_android_eMainActivity_OnRecievePushNotification ( JNIEnv *env, jclass c, jstring id, jstring title, jstring text, jbyte type )
{ SAY ( eMainActivity.OnRecievePushNotification, "SSSi", id, title, text, type ); return 0; }
MAIN(OnCreateNativeApplication) ( JNIEnv *env, jclass c ) { SAY ( eMainActivity.OnCreateNativeApplication, "" ); }
MAIN(OnCreateRenderingContext) ( JNIEnv *env, jclass c ) { SAY ( eMainActivity.OnCreateRenderingContext, "" ); }
MAIN(OnHandleOpenURL) ( JNIEnv *env, jclass c, jstring url ) { SAY ( eMainActivity.OnHandleOpenURL, "S", url ); }
MAIN(OnSaveInstanceState) ( JNIEnv *env, jclass c ) { SAY ( eMainActivity.OnSaveInstanceState, "" ); }
MAIN(OnDestroyRenderingContext) ( JNIEnv *env, jclass c ) { SAY ( eMainActivity.OnDestroyRenderingContext, "" ); }
MAIN(OnSendTouches) ( JNIEnv *env, jclass c, jbyte t1, jbyte t2, jbyte t3, jfloat x1, jfloat x2, jfloat x3, jfloat y1, jfloat y2, jfloat y3 )
{ SAY ( eMainActivity.OnSendTouches, "iiiffffff", t1, t2, t3, x1, x2, x3, y1, y2, y3 ); }
MAIN(OnPause) ( JNIEnv *env, jclass c, jbyte pause ) { SAY ( eMainActivity.OnPause, "i", pause ); }
MAIN(OnRender) ( JNIEnv *env, jclass c ) { SAY ( eMainActivity.OnRender, "" ); }
MAIN(OnDestroy) ( JNIEnv *env, jclass c ) { SAY ( eMainActivity.OnDestroy, "" ); }

/* The store callbacks: static in eGoogleStore, instance methods in MyPurchasingObserver. */
#define STORE(cls, label, type) \
JNIEXPORT void JNICALL Java_com_ixvovik_##cls##_PurchaseResponseCb ( JNIEnv *env, type o, jint result, jstring sku, jstring data, jstring signature ) \
{ say ( env, label ".PurchaseResponseCb", "iSSS", result, sku, data, signature ); } \
JNIEXPORT void JNICALL Java_com_ixvovik_##cls##_ItemDataResponseCb ( JNIEnv *env, type o, jstring response ) \
{ say ( env, label ".ItemDataResponseCb", "S", response ); } \
JNIEXPORT void JNICALL Java_com_ixvovik_##cls##_PurchaseItemInfoCb ( JNIEnv *env, type o, jstring sku, jstring price ) \
{ say ( env, label ".PurchaseItemInfoCb", "SS", sku, price ); } \
JNIEXPORT void JNICALL Java_com_ixvovik_##cls##_PurchaseRestoreResponseCb ( JNIEnv *env, type o, jint result, jstring sku ) \
{ say ( env, label ".PurchaseRestoreResponseCb", "iS", result, sku ); }
STORE(google_eGoogleStore, "eGoogleStore", jclass)
STORE(amazon_MyPurchasingObserver, "MyPurchasingObserver", jobject)

JNIEXPORT void JNICALL Java_com_ixvovik_amazon_eAmazonGameCircle_OnStartServiceResponse ( JNIEnv *env, jclass c, jbyte success, jint addr )
{ SAY ( eAmazonGameCircle.OnStartServiceResponse, "ii", success, addr ); }
JNIEXPORT void JNICALL Java_com_ixvovik_amazon_eAmazonGameCircle_OnSubmitScoreResponse ( JNIEnv *env, jclass c, jbyte success, jstring board, jint addr )
{ SAY ( eAmazonGameCircle.OnSubmitScoreResponse, "iSi", success, board, addr ); }

JNIEXPORT jbyte JNICALL Java_com_melrarex_mobile_Support_OnGetBuildTarget ( JNIEnv *env, jclass c )
{ SAY ( Support.OnGetBuildTarget, "" ); return BUILD_TARGET; }
JNIEXPORT jbyte JNICALL Java_com_melrarex_mobile_Support_OnGetBuildTargetSDK ( JNIEnv *env, jclass c )
{ SAY ( Support.OnGetBuildTargetSDK, "" ); return BUILD_TARGET; }
JNIEXPORT void JNICALL Java_com_melrarex_mobile_Support_OnRatePopupResponse ( JNIEnv *env, jclass c, jint response )
{ SAY ( Support.OnRatePopupResponse, "i", response ); }
