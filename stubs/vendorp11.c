/*
 * STAND-IN for the card vendors' PKCS#11 middleware (bit4id, Athena), which is not on these
 * machines. It is not the vendors' code: it hands every standard function on to SoftHSM2 and adds
 * what the middleware does and SoftHSM doesn't, so the library's vendor paths can run:
 *
 *   - slot descriptions that name the reader the card is in;
 *   - the vendor hardware-feature object (CKO_HW_FEATURE, type 0x9000000A) whose CKA_VALUE is the
 *     card's product-info JSON;
 *   - a PIN pad: the token reports CKF_PROTECTED_AUTHENTICATION_PATH and a login with an empty
 *     PIN uses the PIN set here, as if typed on the reader;
 *   - C_GetTokenParam / C_SetTokenParam, a store of token parameters (dspinusegui, dspiniscnspin;
 *     C_Control and C_Control2 record their last command there too);
 *   - the point of an EC private key (CKA_EC_POINT), taken from its public key; a private key
 *     created with its value gets that public key (CKA_ID, CKA_LABEL, CKA_EC_PARAMS, CKA_EC_POINT)
 *     too, its point computed with libcrypto as the card does;
 *   - C_GetObjectSize answers the length of the object's CKA_VALUE, where it has one;
 *   - private keys created not sensitive are extractable (SoftHSM's default is not), so they can
 *     be exported;
 *   - C_InitPIN4 / C_SetPIN4, done with SoftHSM's login, C_InitPIN and C_SetPIN;
 *   - a signature with a key that needs a context-specific login (CKA_ALWAYS_AUTHENTICATE)
 *     outlives CKR_USER_NOT_LOGGED_IN until a CKU_CONTEXT_SPECIFIC login, as the middleware's
 *     does (SoftHSM, as PKCS#11 says, ends it). With the parameter dspiniscnspin "true" such a
 *     signature first tries the PIN the session logged in with; otherwise, with dspinusegui
 *     "true", the PIN typed in the middleware's own dialog (setting dspingui), where one is set.
 *
 * Settings: the file named by the environment variable VENDORP11_CONF, read each time a setting
 * is used, one "key=value" a line. A key may end in ".LABEL" to hold for the token of that label
 * only; without it, it holds for every token.
 *   description      slot description (the reader's name)
 *   productinfo      CKA_VALUE of the hardware-feature object; without it there is no object
 *   pinpad           user PIN typed on the PIN pad; sopinpad: the SO PIN
 *   dspin            PIN of the context-specific login; the user PIN when unset
 *   dspingui         DS PIN typed in the middleware's own dialog; without it no dialog answers
 *   param.NAME       first value of token parameter NAME (dspinusegui "true", dspiniscnspin
 *                    "false" when unset)
 *
 * Build: gcc -shared -fPIC stubs/vendorp11.c -I/usr/include/p11-kit-1 -ldl -lcrypto
 *        -Wl,--no-as-needed -L/usr/lib/softhsm -l:libsofthsm2.so -Wl,-rpath,/usr/lib/softhsm
 */
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>
#include <openssl/ec.h>

#ifndef SOFTHSM_LIB
#define SOFTHSM_LIB "/usr/lib/softhsm/libsofthsm2.so"
#endif

#define HW_FEATURE_HANDLE 0x7fff0001UL
#define HW_FEATURE_TYPE 0x9000000AUL
#define MAX_SESSIONS 1024
#define MAX_PARAMS 32

static CK_FUNCTION_LIST_PTR hsm;
static CK_FUNCTION_LIST list;

/* what the stand-in remembers of a session */
struct session {
	int hwSearch;            /* 1: a hardware-feature search is open, 2: its object was returned */
	int signPending;         /* a signature with a key needing a context-specific login */
	int contextLoggedIn;
	int signEnded;           /* SoftHSM ended the signature when it refused it */
	CK_MECHANISM mechanism;
	unsigned char parameter[128];
	CK_OBJECT_HANDLE key;
};
static struct session sessions[MAX_SESSIONS];
static char userPin[256];
static char paramNames[MAX_PARAMS][64];
static char paramValues[MAX_PARAMS][256];
static int paramCount;

static struct session *sessionOf(CK_SESSION_HANDLE h) {
	return &sessions[h % MAX_SESSIONS];
}

/* The setting key (or key.label); returns 1 and fills value when set. */
static int setting(const char *key, const char *label, char *value, size_t size) {
	const char *path = getenv("VENDORP11_CONF");
	char line[1024], specific[256];
	int found = 0;
	FILE *f;
	if (path == NULL || (f = fopen(path, "r")) == NULL) {
		return 0;
	}
	snprintf(specific, sizeof specific, "%s.%s", key, label ? label : "");
	while (fgets(line, sizeof line, f) != NULL) {
		char *eq = strchr(line, '=');
		if (eq == NULL) {
			continue;
		}
		*eq = '\0';
		line[strcspn(line, "\r")] = '\0';
		eq[1 + strcspn(eq + 1, "\r\n")] = '\0';
		if ((label != NULL && strcmp(line, specific) == 0) || (found == 0 && strcmp(line, key) == 0)) {
			snprintf(value, size, "%s", eq + 1);
			found = (label != NULL && strcmp(line, specific) == 0) ? 2 : 1;
			if (found == 2) {
				break;
			}
		}
	}
	fclose(f);
	return found != 0;
}

/* the token label of a slot, without its blank padding */
static const char *labelOfSlot(CK_SLOT_ID slot, char *label) {
	CK_TOKEN_INFO info;
	int n = 32;
	if (hsm->C_GetTokenInfo(slot, &info) != CKR_OK) {
		return NULL;
	}
	memcpy(label, info.label, 32);
	while (n > 0 && label[n - 1] == ' ') {
		n--;
	}
	label[n] = '\0';
	return label;
}

static const char *labelOfSession(CK_SESSION_HANDLE h, char *label) {
	CK_SESSION_INFO info;
	if (hsm->C_GetSessionInfo(h, &info) != CKR_OK) {
		return NULL;
	}
	return labelOfSlot(info.slotID, label);
}

static void pad(unsigned char *field, size_t size, const char *text) {
	size_t n = strlen(text);
	memset(field, ' ', size);
	memcpy(field, text, n < size ? n : size);
}

/* token parameters: a value set with C_SetTokenParam, else the setting param.NAME, else the default */
static int getParam(const char *name, char *value, size_t size) {
	char key[80];
	for (int i = 0; i < paramCount; i++) {
		if (strcmp(paramNames[i], name) == 0) {
			snprintf(value, size, "%s", paramValues[i]);
			return 1;
		}
	}
	snprintf(key, sizeof key, "param.%s", name);
	if (setting(key, NULL, value, size)) {
		return 1;
	}
	if (strcmp(name, "dspinusegui") == 0 || strcmp(name, "dspiniscnspin") == 0) {
		snprintf(value, size, "%s", strcmp(name, "dspinusegui") == 0 ? "true" : "false");
		return 1;
	}
	return 0;
}

static void setParam(const char *name, const char *value) {
	int i = 0;
	while (i < paramCount && strcmp(paramNames[i], name) != 0) {
		i++;
	}
	if (i == MAX_PARAMS) {
		return;
	}
	if (i == paramCount) {
		paramCount++;
	}
	snprintf(paramNames[i], sizeof paramNames[i], "%s", name);
	snprintf(paramValues[i], sizeof paramValues[i], "%s", value);
}

/* a new session starts with nothing remembered: handles are reused */
static CK_RV vp_OpenSession(CK_SLOT_ID slot, CK_FLAGS flags, void *app, CK_NOTIFY notify, CK_SESSION_HANDLE_PTR h) {
	CK_RV rv = hsm->C_OpenSession(slot, flags, app, notify, h);
	if (rv == CKR_OK) {
		memset(sessionOf(*h), 0, sizeof(struct session));
	}
	return rv;
}

static CK_RV vp_GetSlotInfo(CK_SLOT_ID slot, CK_SLOT_INFO_PTR info) {
	char label[33], description[256];
	CK_RV rv = hsm->C_GetSlotInfo(slot, info);
	if (rv == CKR_OK && labelOfSlot(slot, label) != NULL && setting("description", label, description, sizeof description)) {
		pad(info->slotDescription, sizeof info->slotDescription, description);
	}
	return rv;
}

static CK_RV vp_GetTokenInfo(CK_SLOT_ID slot, CK_TOKEN_INFO_PTR info) {
	char label[33], pin[256];
	CK_RV rv = hsm->C_GetTokenInfo(slot, info);
	if (rv == CKR_OK && labelOfSlot(slot, label) != NULL && setting("pinpad", label, pin, sizeof pin)) {
		info->flags |= CKF_PROTECTED_AUTHENTICATION_PATH;
	}
	return rv;
}

static CK_RV vp_Login(CK_SESSION_HANDLE h, CK_USER_TYPE type, CK_UTF8CHAR_PTR pin, CK_ULONG len) {
	char label[33], typed[256], expected[256];
	struct session *s = sessionOf(h);
	CK_RV rv;
	if ((pin == NULL || len == 0) && labelOfSession(h, label) != NULL
			&& setting(type == CKU_SO ? "sopinpad" : "pinpad", label, typed, sizeof typed)) {
		pin = (CK_UTF8CHAR_PTR) typed;
		len = strlen(typed);
	}
	if (type != CKU_CONTEXT_SPECIFIC) {
		rv = hsm->C_Login(h, type, pin, len);
		if (rv == CKR_OK && type == CKU_USER && len < sizeof userPin) {
			memcpy(userPin, pin, len);
			userPin[len] = '\0';
		}
		return rv;
	}
	if (!s->signPending) {
		return hsm->C_Login(h, type, pin, len);
	}
	if (!setting("dspin", NULL, expected, sizeof expected)) {
		snprintf(expected, sizeof expected, "%s", userPin);
	}
	if (pin == NULL || len != strlen(expected) || memcmp(pin, expected, len) != 0) {
		return CKR_PIN_INCORRECT;
	}
	/* where SoftHSM ended the operation when it refused the signature, start it again; then log in */
	if (s->signEnded && (rv = hsm->C_SignInit(h, &s->mechanism, s->key)) != CKR_OK) {
		return rv;
	}
	s->signEnded = 0;
	rv = hsm->C_Login(h, CKU_CONTEXT_SPECIFIC, (CK_UTF8CHAR_PTR) userPin, strlen(userPin));
	s->contextLoggedIn = rv == CKR_OK;
	return rv;
}

static CK_RV vp_SignInit(CK_SESSION_HANDLE h, CK_MECHANISM_PTR mechanism, CK_OBJECT_HANDLE key) {
	struct session *s = sessionOf(h);
	CK_BBOOL always = CK_FALSE;
	CK_ATTRIBUTE attribute = { CKA_ALWAYS_AUTHENTICATE, &always, sizeof always };
	CK_RV rv = hsm->C_SignInit(h, mechanism, key);
	s->signPending = 0;
	if (rv == CKR_OK && hsm->C_GetAttributeValue(h, key, &attribute, 1) == CKR_OK && always
			&& mechanism->ulParameterLen <= sizeof s->parameter) {
		s->signPending = 1;
		s->contextLoggedIn = 0;
		s->signEnded = 0;
		s->key = key;
		s->mechanism = *mechanism;
		if (mechanism->ulParameterLen > 0) {
			memcpy(s->parameter, mechanism->pParameter, mechanism->ulParameterLen);
			s->mechanism.pParameter = s->parameter;
		}
	}
	return rv;
}

static CK_RV vp_Sign(CK_SESSION_HANDLE h, CK_BYTE_PTR data, CK_ULONG len, CK_BYTE_PTR sig, CK_ULONG_PTR sigLen) {
	struct session *s = sessionOf(h);
	char value[16], label[33], typed[256];
	const char *pin = userPin;
	CK_RV rv;
	if (s->signPending && !s->contextLoggedIn) {
		if (!getParam("dspiniscnspin", value, sizeof value) || strcmp(value, "true") != 0) {
			/* the middleware's own dialog, where it may show one */
			if (!getParam("dspinusegui", value, sizeof value) || strcmp(value, "true") != 0
					|| labelOfSession(h, label) == NULL || !setting("dspingui", label, typed, sizeof typed)) {
				hsm->C_Sign(h, data, len, sig, sigLen); /* SoftHSM refuses and ends its operation */
				s->signEnded = 1;
				return CKR_USER_NOT_LOGGED_IN;
			}
			pin = typed;
		}
		if ((rv = vp_Login(h, CKU_CONTEXT_SPECIFIC, (CK_UTF8CHAR_PTR) pin, strlen(pin))) != CKR_OK) {
			return rv;
		}
	}
	rv = hsm->C_Sign(h, data, len, sig, sigLen);
	if (!(rv == CKR_BUFFER_TOO_SMALL || (rv == CKR_OK && sig == NULL))) {
		s->signPending = 0;
	}
	return rv;
}

/* the attribute's CK_ULONG value; (CK_ULONG) -1 when it holds none */
static CK_ULONG ulongOf(const CK_ATTRIBUTE *a) {
	return a->pValue != NULL && a->ulValueLen == sizeof(CK_ULONG) ? *(CK_ULONG *) a->pValue : (CK_ULONG) -1;
}

static CK_RV vp_FindObjectsInit(CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR templ, CK_ULONG count) {
	int hwClass = 0, hwType = 0;
	if (sessionOf(h)->hwSearch) {
		return CKR_OPERATION_ACTIVE; /* the hardware-feature search is not ended yet */
	}
	for (CK_ULONG i = 0; i < count; i++) {
		CK_ULONG v = ulongOf(&templ[i]);
		hwClass |= templ[i].type == CKA_CLASS && v == CKO_HW_FEATURE;
		/* 32-bit middlewares' CK_ULONG: the type may come sign-extended */
		hwType |= templ[i].type == CKA_HW_FEATURE_TYPE && (v & 0xffffffffUL) == HW_FEATURE_TYPE;
	}
	sessionOf(h)->hwSearch = hwClass && hwType;
	return hwClass && hwType ? CKR_OK : hsm->C_FindObjectsInit(h, templ, count);
}

static CK_RV vp_FindObjects(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE_PTR objects, CK_ULONG max, CK_ULONG_PTR count) {
	struct session *s = sessionOf(h);
	char label[33], json[1024];
	if (!s->hwSearch) {
		return hsm->C_FindObjects(h, objects, max, count);
	}
	*count = 0;
	if (s->hwSearch == 1 && max > 0 && labelOfSession(h, label) != NULL && setting("productinfo", label, json, sizeof json)) {
		objects[0] = HW_FEATURE_HANDLE;
		*count = 1;
	}
	s->hwSearch = 2;
	return CKR_OK;
}

static CK_RV vp_FindObjectsFinal(CK_SESSION_HANDLE h) {
	struct session *s = sessionOf(h);
	if (s->hwSearch) {
		s->hwSearch = 0;
		return CKR_OK;
	}
	return hsm->C_FindObjectsFinal(h);
}

/* the middleware shows an EC private key's point too: that of the public key with its CKA_ID */
static CK_RV ecPointOfPrivateKey(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE obj, CK_ATTRIBUTE_PTR point) {
	unsigned char id[256];
	CK_OBJECT_CLASS cls = CKO_PUBLIC_KEY;
	CK_ATTRIBUTE idAttr = { CKA_ID, id, sizeof id };
	CK_ATTRIBUTE find[] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_ID, id, 0 } };
	CK_SESSION_INFO info;
	CK_SESSION_HANDLE lookup;
	CK_OBJECT_HANDLE pub;
	CK_ULONG found = 0;
	CK_RV rv = CKR_ATTRIBUTE_TYPE_INVALID;
	if (hsm->C_GetAttributeValue(h, obj, &idAttr, 1) != CKR_OK || hsm->C_GetSessionInfo(h, &info) != CKR_OK
			|| hsm->C_OpenSession(info.slotID, CKF_SERIAL_SESSION, NULL, NULL, &lookup) != CKR_OK) {
		return rv;
	}
	find[1].ulValueLen = idAttr.ulValueLen;
	if (hsm->C_FindObjectsInit(lookup, find, 2) == CKR_OK) {
		if (hsm->C_FindObjects(lookup, &pub, 1, &found) == CKR_OK && found == 1) {
			rv = hsm->C_GetAttributeValue(lookup, pub, point, 1);
		}
		hsm->C_FindObjectsFinal(lookup);
	}
	hsm->C_CloseSession(lookup);
	return rv;
}

static CK_RV vp_GetAttributeValue(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE obj, CK_ATTRIBUTE_PTR templ, CK_ULONG count) {
	char label[33], json[1024];
	CK_RV rv = CKR_OK;
	if (obj != HW_FEATURE_HANDLE) {
		rv = hsm->C_GetAttributeValue(h, obj, templ, count);
		return rv == CKR_ATTRIBUTE_TYPE_INVALID && count == 1 && templ[0].type == CKA_EC_POINT ? ecPointOfPrivateKey(h, obj, templ) : rv;
	}
	if (labelOfSession(h, label) == NULL || !setting("productinfo", label, json, sizeof json)) {
		return CKR_OBJECT_HANDLE_INVALID;
	}
	for (CK_ULONG i = 0; i < count; i++) {
		CK_ULONG hwClass = CKO_HW_FEATURE;
		const void *value = templ[i].type == CKA_VALUE ? (const void *) json : (const void *) &hwClass;
		CK_ULONG len = templ[i].type == CKA_VALUE ? strlen(json) : sizeof hwClass;
		if (templ[i].type != CKA_VALUE && templ[i].type != CKA_CLASS) {
			templ[i].ulValueLen = (CK_ULONG) -1;
			rv = CKR_ATTRIBUTE_TYPE_INVALID;
		} else if (templ[i].pValue == NULL) {
			templ[i].ulValueLen = len;
		} else if (templ[i].ulValueLen < len) {
			templ[i].ulValueLen = (CK_ULONG) -1;
			rv = CKR_BUFFER_TOO_SMALL;
		} else {
			memcpy(templ[i].pValue, value, len);
			templ[i].ulValueLen = len;
		}
	}
	return rv;
}

/* a template with CKA_SENSITIVE false and no CKA_EXTRACTABLE gets CKA_EXTRACTABLE true */
static CK_ATTRIBUTE_PTR exportable(CK_ATTRIBUTE_PTR templ, CK_ULONG *count, CK_ATTRIBUTE *copy, CK_BBOOL *yes) {
	int sensitiveFalse = 0;
	if (*count >= 63) {
		return templ;
	}
	for (CK_ULONG i = 0; i < *count; i++) {
		if (templ[i].type == CKA_EXTRACTABLE) {
			return templ;
		}
		sensitiveFalse |= templ[i].type == CKA_SENSITIVE && templ[i].pValue != NULL && !*(CK_BBOOL *) templ[i].pValue;
	}
	if (!sensitiveFalse) {
		return templ;
	}
	memcpy(copy, templ, *count * sizeof *templ);
	copy[*count].type = CKA_EXTRACTABLE;
	copy[*count].pValue = yes;
	copy[*count].ulValueLen = sizeof *yes;
	(*count)++;
	return copy;
}

static CK_RV vp_GenerateKeyPair(CK_SESSION_HANDLE h, CK_MECHANISM_PTR mechanism, CK_ATTRIBUTE_PTR pubTempl, CK_ULONG pubCount,
		CK_ATTRIBUTE_PTR privTempl, CK_ULONG privCount, CK_OBJECT_HANDLE_PTR pub, CK_OBJECT_HANDLE_PTR priv) {
	CK_ATTRIBUTE copy[64];
	CK_BBOOL yes = CK_TRUE;
	privTempl = exportable(privTempl, &privCount, copy, &yes);
	return hsm->C_GenerateKeyPair(h, mechanism, pubTempl, pubCount, privTempl, privCount, pub, priv);
}

/* the DER OCTET STRING of the uncompressed point value x generator, on the curve of params; 0 on failure */
static CK_ULONG ecPointOf(const CK_ATTRIBUTE *params, const CK_ATTRIBUTE *value, unsigned char *out) {
	const unsigned char *der = params->pValue;
	EC_GROUP *group = d2i_ECPKParameters(NULL, &der, (long) params->ulValueLen);
	EC_POINT *point = group ? EC_POINT_new(group) : NULL;
	BIGNUM *d = BN_bin2bn(value->pValue, (int) value->ulValueLen, NULL);
	unsigned char raw[160];
	size_t n = 0, head = 0;
	if (point != NULL && d != NULL && EC_POINT_mul(group, point, d, NULL, NULL, NULL)) {
		n = EC_POINT_point2oct(group, point, POINT_CONVERSION_UNCOMPRESSED, raw, sizeof raw, NULL);
	}
	if (n > 0) {
		out[head++] = 0x04;
		if (n > 127) {
			out[head++] = 0x81;
		}
		out[head++] = (unsigned char) n;
		memcpy(out + head, raw, n);
	}
	BN_free(d);
	EC_POINT_free(point);
	EC_GROUP_free(group);
	return n > 0 ? head + n : 0;
}

/* an EC private key created with its value gets its public key, with the same CKA_ID, CKA_LABEL and CKA_TOKEN */
static void publicKeyOf(CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR templ, CK_ULONG count) {
	CK_OBJECT_CLASS cls = CKO_PUBLIC_KEY;
	CK_KEY_TYPE type = CKK_EC;
	unsigned char point[164];
	CK_ATTRIBUTE pub[7] = { { CKA_CLASS, &cls, sizeof cls }, { CKA_KEY_TYPE, &type, sizeof type }, { CKA_EC_POINT, point, 0 } };
	CK_ATTRIBUTE *params = NULL, *value = NULL;
	CK_ULONG n = 3;
	CK_OBJECT_HANDLE obj;
	int privateEc = 0;
	for (CK_ULONG i = 0; i < count; i++) {
		CK_ULONG v = ulongOf(&templ[i]);
		privateEc += (templ[i].type == CKA_CLASS && v == CKO_PRIVATE_KEY) + (templ[i].type == CKA_KEY_TYPE && v == CKK_EC);
		params = templ[i].type == CKA_EC_PARAMS ? &templ[i] : params;
		value = templ[i].type == CKA_VALUE ? &templ[i] : value;
		if (n < 7 && (templ[i].type == CKA_ID || templ[i].type == CKA_LABEL || templ[i].type == CKA_TOKEN || templ[i].type == CKA_EC_PARAMS)) {
			pub[n++] = templ[i];
		}
	}
	if (privateEc == 2 && params != NULL && value != NULL && (pub[2].ulValueLen = ecPointOf(params, value, point)) > 0) {
		hsm->C_CreateObject(h, pub, n, &obj);
	}
}

static CK_RV vp_CreateObject(CK_SESSION_HANDLE h, CK_ATTRIBUTE_PTR templ, CK_ULONG count, CK_OBJECT_HANDLE_PTR obj) {
	CK_ATTRIBUTE copy[64];
	CK_BBOOL yes = CK_TRUE;
	CK_RV rv;
	templ = exportable(templ, &count, copy, &yes);
	if ((rv = hsm->C_CreateObject(h, templ, count, obj)) == CKR_OK) {
		publicKeyOf(h, templ, count);
	}
	return rv;
}

CK_RV C_GetFunctionList(CK_FUNCTION_LIST_PTR_PTR out) {
	if (hsm == NULL) {
		void *lib = dlopen(SOFTHSM_LIB, RTLD_NOW);
		CK_C_GetFunctionList get = lib ? (CK_C_GetFunctionList) dlsym(lib, "C_GetFunctionList") : NULL;
		if (get == NULL || get(&hsm) != CKR_OK) {
			return CKR_GENERAL_ERROR;
		}
		list = *hsm;
		list.C_GetFunctionList = C_GetFunctionList;
		list.C_OpenSession = vp_OpenSession;
		list.C_GetSlotInfo = vp_GetSlotInfo;
		list.C_GetTokenInfo = vp_GetTokenInfo;
		list.C_Login = vp_Login;
		list.C_SignInit = vp_SignInit;
		list.C_Sign = vp_Sign;
		list.C_FindObjectsInit = vp_FindObjectsInit;
		list.C_FindObjects = vp_FindObjects;
		list.C_FindObjectsFinal = vp_FindObjectsFinal;
		list.C_GetAttributeValue = vp_GetAttributeValue;
		list.C_GenerateKeyPair = vp_GenerateKeyPair;
		list.C_CreateObject = vp_CreateObject;
		list.C_GetObjectSize = C_GetObjectSize;
	}
	*out = &list;
	return CKR_OK;
}

static CK_FUNCTION_LIST_PTR functions(void) {
	CK_FUNCTION_LIST_PTR f;
	return C_GetFunctionList(&f) == CKR_OK ? f : NULL;
}

/* vendor extensions */

/* the length of the object's CKA_VALUE, where it has one */
CK_RV C_GetObjectSize(CK_SESSION_HANDLE h, CK_OBJECT_HANDLE obj, CK_ULONG_PTR size) {
	CK_ATTRIBUTE value = { CKA_VALUE, NULL, 0 };
	if (functions() == NULL) {
		return CKR_GENERAL_ERROR;
	}
	if (hsm->C_GetAttributeValue(h, obj, &value, 1) == CKR_OK) {
		*size = value.ulValueLen;
		return CKR_OK;
	}
	return hsm->C_GetObjectSize(h, obj, size);
}

/* the parameter's name, for a session that exists; 0 when it doesn't */
static int paramName(CK_SESSION_HANDLE h, CK_BYTE_PTR type, CK_ULONG typeLen, char *name, size_t size) {
	CK_SESSION_INFO info;
	if (functions() == NULL || hsm->C_GetSessionInfo(h, &info) != CKR_OK) {
		return 0;
	}
	snprintf(name, size, "%.*s", (int) typeLen, (const char *) type);
	return 1;
}

CK_RV C_GetTokenParam(CK_SESSION_HANDLE h, CK_BYTE_PTR type, CK_ULONG typeLen, CK_BYTE_PTR value, CK_ULONG_PTR valueLen) {
	char name[64], v[256];
	if (!paramName(h, type, typeLen, name, sizeof name)) {
		return CKR_SESSION_HANDLE_INVALID;
	}
	if (!getParam(name, v, sizeof v)) {
		return CKR_ARGUMENTS_BAD;
	}
	if (value != NULL && *valueLen < strlen(v)) {
		return CKR_BUFFER_TOO_SMALL;
	}
	if (value != NULL) {
		memcpy(value, v, strlen(v));
	}
	*valueLen = strlen(v);
	return CKR_OK;
}

CK_RV C_SetTokenParam(CK_SESSION_HANDLE h, CK_BYTE_PTR type, CK_ULONG typeLen, CK_BYTE_PTR value, CK_ULONG valueLen) {
	char name[64], v[256];
	if (!paramName(h, type, typeLen, name, sizeof name)) {
		return CKR_SESSION_HANDLE_INVALID;
	}
	snprintf(v, sizeof v, "%.*s", (int) valueLen, (const char *) value);
	setParam(name, v);
	return CKR_OK;
}

/* the SO (admin PIN) sets the user PIN; called with 5 arguments (bit4id) or 7 (Athena's options) */
CK_RV C_InitPIN4(CK_SESSION_HANDLE h, CK_BYTE_PTR adminPin, CK_ULONG adminLen, CK_BYTE_PTR userPinNew, CK_ULONG userLen, ...) {
	CK_RV rv;
	if (functions() == NULL) {
		return CKR_GENERAL_ERROR;
	}
	if (adminPin != NULL && (rv = hsm->C_Login(h, CKU_SO, adminPin, adminLen)) != CKR_OK && rv != CKR_USER_ALREADY_LOGGED_IN) {
		return rv;
	}
	rv = hsm->C_InitPIN(h, userPinNew, userLen);
	if (adminPin != NULL) {
		hsm->C_Logout(h);
	}
	return rv;
}

/* the user PIN changes from the first PIN to the second */
CK_RV C_SetPIN4(CK_SESSION_HANDLE h, CK_BYTE_PTR oldPin, CK_ULONG oldLen, CK_BYTE_PTR newPin, CK_ULONG newLen) {
	return functions() == NULL ? CKR_GENERAL_ERROR : hsm->C_SetPIN(h, oldPin, oldLen, newPin, newLen);
}

static CK_RV control(const char *param, const char *target, CK_ULONG command, CK_ULONG len) {
	char v[256];
	snprintf(v, sizeof v, "%s %lu %lu", target, command, len);
	setParam(param, v);
	return CKR_OK;
}

/* PIN rules and other reader commands: the last one is kept as the token parameter "control" */
int C_Control(CK_SLOT_ID slot, CK_ULONG command, CK_BYTE_PTR data, int *len) {
	CK_SLOT_INFO info;
	char target[32];
	if (functions() == NULL || hsm->C_GetSlotInfo(slot, &info) != CKR_OK) {
		return CKR_SLOT_ID_INVALID;
	}
	snprintf(target, sizeof target, "%lu", slot);
	return control("control", target, command, len ? (CK_ULONG) *len : 0);
}

/* as C_Control, for a target named by a string; kept as the token parameter "control2" */
int C_Control2(const char *name, CK_ULONG command, CK_BYTE_PTR data, int *len) {
	return control("control2", name, command, len ? (CK_ULONG) *len : 0);
}
