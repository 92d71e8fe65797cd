/*
 * Stand-in for the native ST-Link USB driver (library STLinkUSBDriver) and the probes behind it,
 * a device that these machines lack. It implements the native methods of
 * com.st.stlinkinterface.jni.STLinkUSBDriverJni on real state: the probes are the files in the
 * folder named by STLINK_PROBES, each named SERIAL.PRODUCTID and holding the probe's 128 KiB flash
 * from 0x08000000; bytes past a file's end read as erased (0xFF). A probe starts in its DFU loader
 * unless the last 16 bytes of its flash end with the trailer 0xA50027D3 (little-endian).
 */
#include <dirent.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FLASH_BASE 0x08000000LL
#define FLASH_SIZE (128 * 1024)
#define PARAMS 0x3C00 /* parameter block: type byte +32, option bytes +48, version +1022 */
#define SUCCESS 1
#define NOT_FOUND 0x1000
#define BAD_HANDLE 0x1001
#define COMMAND_FAILED 0x1002
#define MAX_PROBES 64

typedef struct {
    char serial[256];
    char path[4096];
    int product;
    int in_loader;
    int open;
} probe;

static probe probes[MAX_PROBES]; /* every probe seen, its handle being its place + 1 */
static int probe_count;
static int listed[MAX_PROBES]; /* the probes in the folder now, by name */
static int listed_count;
static jlong last_handle = -1;

static int read_flash(const probe *p, unsigned char *flash) {
    memset(flash, 0xFF, FLASH_SIZE);
    FILE *f = fopen(p->path, "rb");
    if (f == NULL) {
        return 0;
    }
    fread(flash, 1, FLASH_SIZE, f);
    int ok = !ferror(f);
    fclose(f);
    return ok;
}

static int write_flash(const probe *p, const unsigned char *flash) {
    FILE *f = fopen(p->path, "wb");
    if (f == NULL) {
        return 0;
    }
    int ok = fwrite(flash, 1, FLASH_SIZE, f) == FLASH_SIZE;
    return fclose(f) == 0 && ok;
}

static int has_trailer(const unsigned char *flash) {
    static const unsigned char trailer[4] = {0xD3, 0x27, 0x00, 0xA5};
    return memcmp(flash + FLASH_SIZE - 4, trailer, 4) == 0;
}

/* Lists the probe files anew, keeping the state of the probes already seen. */
static void scan(void) {
    const char *dir = getenv("STLINK_PROBES");
    struct dirent **names;
    int n;
    static unsigned char flash[FLASH_SIZE];

    listed_count = 0;
    if (dir == NULL || *dir == 0 || (n = scandir(dir, &names, NULL, alphasort)) < 0) {
        return;
    }
    for (int i = 0; i < n; i++) {
        const char *name = names[i]->d_name;
        const char *dot = strrchr(name, '.');
        int product = dot != NULL ? atoi(dot + 1) : 0;
        size_t length = dot != NULL ? (size_t) (dot - name) : 0;
        int k = 0;
        while (k < probe_count && (strlen(probes[k].serial) != length
                || strncmp(probes[k].serial, name, length) != 0)) {
            k++;
        }
        if (name[0] != '.' && product > 0 && length < sizeof probes[k].serial
                && k < MAX_PROBES && listed_count < MAX_PROBES) {
            probe *p = &probes[k];
            snprintf(p->path, sizeof p->path, "%s/%s", dir, name);
            p->product = product;
            if (k == probe_count) {
                memcpy(p->serial, name, length);
                p->serial[length] = 0;
                p->in_loader = !(read_flash(p, flash) && has_trailer(flash));
                probe_count++;
            }
            listed[listed_count++] = k;
        }
        free(names[i]);
    }
    free(names);
}

/* The probe at this place in the folder now, or NULL. */
static probe *listed_probe(jint index) {
    scan();
    return index >= 0 && index < listed_count ? &probes[listed[index]] : NULL;
}

static probe *open_probe(jlong handle) {
    return handle >= 1 && handle <= probe_count && probes[handle - 1].open
            ? &probes[handle - 1] : NULL;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_GetDeviceCount(
        JNIEnv *env, jobject self, jint port) {
    scan();
    return listed_count;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_GetDeviceInfo(
        JNIEnv *env, jobject self, jint port, jint index, jobject info) {
    probe *p = listed_probe(index);
    if (p == NULL) {
        return NOT_FOUND;
    }
    jclass type = (*env)->GetObjectClass(env, info);
    (*env)->SetObjectField(env, info,
            (*env)->GetFieldID(env, type, "m_enumUniqueID", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, p->serial));
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, "m_productId", "I"), p->product);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, type, "m_deviceUsed", "I"), p->open);
    return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_OpenDevice(
        JNIEnv *env, jobject self, jint port, jint index, jboolean reset) {
    probe *p = listed_probe(index);
    if (p == NULL) {
        return NOT_FOUND;
    }
    p->open = 1;
    last_handle = p - probes + 1;
    return SUCCESS;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_GetLastOpenedDeviceHandle(
        JNIEnv *env, jobject self) {
    return last_handle;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_CloseDevice(
        JNIEnv *env, jobject self, jlong handle) {
    probe *p = open_probe(handle);
    if (p == NULL) {
        return BAD_HANDLE;
    }
    p->open = 0;
    return SUCCESS;
}

static long long le32(const jbyte *bytes) {
    return (long long) ((unsigned char) bytes[0] | (unsigned char) bytes[1] << 8
            | (unsigned char) bytes[2] << 16 | (unsigned long) (unsigned char) bytes[3] << 24);
}

/* Does one command on the probe's flash; reply gets what the command reads. */
static int run_command(probe *p, const jbyte *cmd, unsigned char *data, long long length,
        unsigned char *reply) {
    static unsigned char flash[FLASH_SIZE];
    long long address = le32(cmd + 2) - FLASH_BASE;
    long long value = le32(cmd + 6);

    if (!read_flash(p, flash)) {
        return COMMAND_FAILED;
    }
    switch ((unsigned char) cmd[0]) {
    case 0xF1: /* version: packed version, vendor id, product id */
        if ((unsigned char) cmd[1] != 0x80) {
            return COMMAND_FAILED;
        }
        reply[0] = flash[PARAMS + 1022];
        reply[1] = flash[PARAMS + 1023];
        reply[2] = 0x83;
        reply[3] = 0x04;
        reply[4] = p->product & 0xFF;
        reply[5] = p->product >> 8;
        return SUCCESS;
    case 0xF5: /* status: 0, then 1 in the loader */
        reply[0] = 0;
        reply[1] = p->in_loader;
        return SUCCESS;
    case 0xF3: /* restart in the loader */
        p->in_loader = 1;
        return SUCCESS;
    case 0xF4: /* loader commands */
        break;
    default:
        return COMMAND_FAILED;
    }
    if (!p->in_loader) {
        return COMMAND_FAILED;
    }
    switch (cmd[1]) {
    case 0x01: { /* info: flash KiB, loader version, type byte, key length, key (the serial) */
        size_t key = strlen(p->serial) < 32 ? strlen(p->serial) : 32;
        reply[0] = (FLASH_SIZE / 1024) & 0xFF;
        reply[1] = (FLASH_SIZE / 1024) >> 8;
        reply[2] = 2;
        reply[3] = flash[PARAMS + 32];
        reply[4] = key;
        memcpy(reply + 5, p->serial, key);
        return SUCCESS;
    }
    case 0x02: /* option flags: 128 KiB of flash */
        reply[0] = 1;
        return SUCCESS;
    case 0x03: /* option bytes */
        if (value > length || value > 1024 - 48) {
            return COMMAND_FAILED;
        }
        memcpy(reply, flash + PARAMS + 48, value);
        return SUCCESS;
    case 0x04: /* write */
        if (address < 0 || value > length || address + value > FLASH_SIZE) {
            return COMMAND_FAILED;
        }
        memcpy(flash + address, data, value);
        break;
    case 0x05: /* erase sectors of 1 KiB */
        if (address < 0 || address + value * 1024 > FLASH_SIZE) {
            return COMMAND_FAILED;
        }
        memset(flash + address, 0xFF, value * 1024);
        break;
    case 0x06: /* leave the loader: the firmware starts when the trailer is there */
        p->in_loader = !has_trailer(flash);
        return SUCCESS;
    default:
        return COMMAND_FAILED;
    }
    return write_flash(p, flash) ? SUCCESS : COMMAND_FAILED;
}

JNIEXPORT jlong JNICALL Java_com_st_stlinkinterface_jni_STLinkUSBDriverJni_SendCommand(
        JNIEnv *env, jobject self, jlong handle, jobject request, jlong timeoutMs) {
    probe *p = open_probe(handle);
    if (p == NULL) {
        return BAD_HANDLE;
    }
    jclass type = (*env)->GetObjectClass(env, request);
    jbyteArray cmdArray = (*env)->GetObjectField(env, request,
            (*env)->GetFieldID(env, type, "m_cmd", "[B"));
    jbyteArray dataArray = (*env)->GetObjectField(env, request,
            (*env)->GetFieldID(env, type, "m_data", "[B"));
    jint length = (*env)->GetIntField(env, request,
            (*env)->GetFieldID(env, type, "m_dataLength", "I"));
    jbyte cmd[16];
    if (length < 0 || length > (dataArray == NULL ? 0 : (*env)->GetArrayLength(env, dataArray))) {
        return COMMAND_FAILED;
    }
    (*env)->GetByteArrayRegion(env, cmdArray, 0, 16, cmd);
    unsigned char *data = calloc(length + 64, 1);
    unsigned char *reply = calloc(length + 64, 1);
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, dataArray, 0, length, (jbyte *) data);
    }
    int code = run_command(p, cmd, data, length, reply);
    if (code == SUCCESS && length > 0 && (*env)->GetIntField(env, request,
            (*env)->GetFieldID(env, type, "m_accessType", "I")) == 1 /* ACCESS_READ */) {
        (*env)->SetByteArrayRegion(env, dataArray, 0, length, (jbyte *) reply);
    }
    free(data);
    free(reply);
    return code;
}
