/*
 * Stand-in for the output conversion library: autoConvert of
 * com.gardanex.inputmethod.calla.data.CallaLibrary.
 * Rule: UTF-16 in, same length out, one unit to one unit. Code bits, in
 * this order: 0x01 half -> full width, 0x02 full -> half width,
 * 0x04 hiragana -> katakana, 0x08 katakana -> hiragana,
 * 0x10 simplified -> traditional, 0x20 traditional -> simplified
 * (small pair table only).
 */
#include <jni.h>
#include <string.h>
#include <uchar.h>

/* Simplified / traditional pairs. */
static const char16_t pairs[][2] = {
	{ u'国', u'國' }, { u'们', u'們' }, { u'电', u'電' }, { u'书', u'書' },
	{ u'长', u'長' }, { u'车', u'車' }, { u'见', u'見' }, { u'头', u'頭' },
	{ u'东', u'東' }, { u'过', u'過' }, { u'个', u'個' }, { u'学', u'學' },
	{ u'时', u'時' }, { u'话', u'話' }, { u'脑', u'腦' }, { u'输', u'輸' },
	{ u'语', u'語' }, { u'这', u'這' }, { u'说', u'說' }, { u'门', u'門' },
	{ u'马', u'馬' }, { u'鸟', u'鳥' }, { u'鱼', u'魚' }, { u'爱', u'愛' },
	{ u'写', u'寫' }, { u'体', u'體' }, { u'简', u'簡' }, { u'来', u'來' },
	{ u'对', u'對' }, { u'会', u'會' }, { u'为', u'為' }, { u'无', u'無' },
	{ u'开', u'開' }, { u'关', u'關' }, { u'气', u'氣' }, { u'万', u'萬' },
};
#define NPAIRS ((int)(sizeof pairs / sizeof pairs[0]))

/* Looks c up in column from, returns the other column (or c). */
static char16_t han(char16_t c, int from)
{
	for (int i = 0; i < NPAIRS; i++)
		if (pairs[i][from] == c)
			return pairs[i][!from];
	return c;
}

static char16_t convert(char16_t c, jlong code)
{
	if ((code & 0x01) && c >= 0x21 && c <= 0x7E)
		c = (char16_t)(c + 0xFEE0);
	else if ((code & 0x01) && c == 0x20)
		c = 0x3000;
	if ((code & 0x02) && c >= 0xFF01 && c <= 0xFF5E)
		c = (char16_t)(c - 0xFEE0);
	else if ((code & 0x02) && c == 0x3000)
		c = 0x20;
	if ((code & 0x04) && c >= 0x3041 && c <= 0x3096)
		c = (char16_t)(c + 0x60);
	if ((code & 0x08) && c >= 0x30A1 && c <= 0x30F6)
		c = (char16_t)(c - 0x60);
	if (code & 0x10)
		c = han(c, 0);
	if (code & 0x20)
		c = han(c, 1);
	return c;
}

/* Converts units from byte i on; be selects the byte order. */
static void run(const jbyte *in, jbyte *out, jsize len, jsize i, int be, jlong code)
{
	for (; i + 1 < len; i += 2) {
		unsigned a = in[i] & 0xFF, b = in[i + 1] & 0xFF;
		char16_t c = convert((char16_t)(be ? a << 8 | b : b << 8 | a), code);
		out[i] = (jbyte)(be ? c >> 8 : c & 0xFF);
		out[i + 1] = (jbyte)(be ? c & 0xFF : c >> 8);
	}
}

JNIEXPORT jboolean JNICALL
Java_com_gardanex_inputmethod_calla_data_CallaLibrary_autoConvert(JNIEnv *env,
	jclass cls, jbyteArray input, jbyteArray output, jlong code)
{
	jsize len, olen;
	jbyte *in, *out;
	jsize start = 0;
	int be = 1;
	(void)cls;
	if (!input || !output)
		return JNI_FALSE;
	len = (*env)->GetArrayLength(env, input);
	olen = (*env)->GetArrayLength(env, output);
	if (len < 2 || olen < len)
		return JNI_FALSE;
	in = (*env)->GetByteArrayElements(env, input, NULL);
	out = (*env)->GetByteArrayElements(env, output, NULL);
	if (!in || !out) {
		if (in)
			(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
		return JNI_FALSE;
	}
	memcpy(out, in, (size_t)len);	/* keeps the mark and any odd byte */
	if ((in[0] & 0xFF) == 0xFE && (in[1] & 0xFF) == 0xFF)
		start = 2;
	else if ((in[0] & 0xFF) == 0xFF && (in[1] & 0xFF) == 0xFE)
		start = 2, be = 0;
	run(in, out, len, start, be, code);
	(*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, output, out, 0);
	return JNI_TRUE;
}
