/*
 * Stand-in for the licence library: getDeviceID and checkID of
 * com.gardanex.inputmethod.calla.data.CallaLibrary.
 * Rule: the device id is the FNV-1a 64-bit hash of the input bytes, low
 * 60 bits as 15 upper-case hex digits, written FE FF + UTF-16BE (32 bytes).
 * checkID always refuses: no code is ever accepted.
 */
#include <jni.h>

#define ID_DIGITS 15
#define ID_BYTES (2 + 2 * ID_DIGITS)

static unsigned long long fnv1a(const jbyte *b, jsize len)
{
	unsigned long long h = 0xcbf29ce484222325ULL;
	for (jsize i = 0; i < len; i++) {
		h ^= (unsigned char)b[i];
		h *= 0x100000001b3ULL;
	}
	return h;
}

/* Writes FE FF and the 15 hex digits of h (low 60 bits) big-endian. */
static void put_id(unsigned long long h, jbyte *o)
{
	static const char hex[] = "0123456789ABCDEF";
	o[0] = (jbyte)0xFE;
	o[1] = (jbyte)0xFF;
	for (int i = ID_DIGITS - 1; i >= 0; i--, h >>= 4) {
		o[2 + 2 * i] = 0;
		o[3 + 2 * i] = hex[h & 0xF];
	}
}

JNIEXPORT jboolean JNICALL
Java_com_gardanex_inputmethod_calla_data_CallaLibrary_getDeviceID(JNIEnv *env,
	jclass cls, jbyteArray original, jbyteArray encrypted)
{
	jbyte id[ID_BYTES];
	jbyte *b;
	jsize len;
	unsigned long long h;
	(void)cls;
	if (!original || !encrypted)
		return JNI_FALSE;
	len = (*env)->GetArrayLength(env, original);
	if (len < 1 || (*env)->GetArrayLength(env, encrypted) < ID_BYTES)
		return JNI_FALSE;
	b = (*env)->GetByteArrayElements(env, original, NULL);
	if (!b)
		return JNI_FALSE;
	h = fnv1a(b, len);
	(*env)->ReleaseByteArrayElements(env, original, b, JNI_ABORT);
	put_id(h, id);
	(*env)->SetByteArrayRegion(env, encrypted, 0, ID_BYTES, id);
	return JNI_TRUE;
}

/* Always refuses; any argument may be null. */
JNIEXPORT jboolean JNICALL
Java_com_gardanex_inputmethod_calla_data_CallaLibrary_checkID(JNIEnv *env,
	jclass cls, jbyteArray encrypted, jbyteArray username,
	jbyteArray userkey, jbyteArray written)
{
	(void)env;
	(void)cls;
	(void)encrypted;
	(void)username;
	(void)userkey;
	(void)written;
	return JNI_FALSE;
}
