/*
 * SM7agent.c - a stand-in for the native library SM7agent and the storage
 * array that it reaches, for hosts and tests with no array.  It touches no
 * real device.
 *
 * Its disks are the files of the folder that SM7AGENT_DEVICES names, one
 * file a device, named by its path.  Each file holds key=value lines:
 * product (the inquiry product ID), array (the storage array's label; a
 * device without it is a plain disk), volume (the volume's label), lun and
 * id (the volume's unique ID in hex).  A device whose product is
 * "Universal Xport" is its array's UTM access volume: it answers the UTM
 * protocol as the controller would, issuing tokens, answering inquiries for
 * the array's LUNs and echoing symbol requests.  Every other block reads
 * zeros, and every other write is dropped.  Where SM7AGENT_NO_INQUIRY is
 * set, native SCSI inquiry is unavailable, as on a host with no SCSI
 * pass-through.
 */

#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK_SIZE          512
#define SIGNATURE_BLOCK     512
#define TOKEN_ACCESS_BLOCK  513
#define MAX_IO_BLOCKS       128
#define UTM_SYMBOL_REQUEST  1
#define UTM_TOKEN_ISSUED    2
#define MAX_HANDLES         64
#define MAX_REPLY           65536
#define IO_EXCEPTION        "java/io/IOException"

typedef struct {
  char path[1024];
  char product[16];                  /* blank-padded */
  char array[128], volume[128];      /* UTF-8 */
  int lun, idLength;
  unsigned char id[16];
} Device;

typedef struct {
  int used;
  Device device;
  int token;                         /* the token issued last, 0 for none */
  int replyToken, hostTag, replyLength;
  int replyPosition;                 /* -1 until the reply's first block is read */
  unsigned char reply[MAX_REPLY];
} Handle;

static Handle handles[MAX_HANDLES];
static int lastToken = TOKEN_ACCESS_BLOCK;

static void fail(JNIEnv *env, const char *exception, const char *message)
{
  (*env)->ThrowNew(env, (*env)->FindClass(env, exception), message);
}

static void put32(unsigned char *buffer, int value)
{
  buffer[0] = value >> 24; buffer[1] = value >> 16; buffer[2] = value >> 8; buffer[3] = value;
}

static int get32(const unsigned char *buffer)
{
  return buffer[0] << 24 | buffer[1] << 16 | buffer[2] << 8 | buffer[3];
}

static int min(int a, int b)
{
  return a < b ? a : b;
}

/* Reads the device file at path; 0 where there is none */
static int loadDevice(const char *path, Device *device)
{
  char line[512], *value;
  FILE *file = fopen(path, "r");
  if (file == NULL)
    return 0;
  memset(device, 0, sizeof *device);
  snprintf(device->path, sizeof device->path, "%s", path);
  memset(device->product, ' ', sizeof device->product);
  device->lun = -1;
  while (fgets(line, sizeof line, file) != NULL) {
    line[strcspn(line, "\r\n")] = 0;
    if ((value = strchr(line, '=')) == NULL)
      continue;
    *value++ = 0;
    if (!strcmp(line, "product"))
      memcpy(device->product, value, strnlen(value, sizeof device->product));
    else if (!strcmp(line, "array"))
      snprintf(device->array, sizeof device->array, "%s", value);
    else if (!strcmp(line, "volume"))
      snprintf(device->volume, sizeof device->volume, "%s", value);
    else if (!strcmp(line, "lun"))
      device->lun = atoi(value);
    else if (!strcmp(line, "id"))
      while (device->idLength < 16 && sscanf(value + 2 * device->idLength, "%2hhx", &device->id[device->idLength]) == 1)
        device->idLength++;
  }
  fclose(file);
  return 1;
}

static int isAccessVolume(const Device *device)
{
  return !memcmp(device->product, "Universal Xport ", 16);
}

static int isDevice(const struct dirent *entry)
{
  return entry->d_name[0] != '.' && entry->d_type != DT_DIR;
}

static int byName(const struct dirent **a, const struct dirent **b)
{
  return strcmp((*a)->d_name, (*b)->d_name);
}

/* Finds the device, in the folder of the given one, on its array with that LUN */
static int findVolume(const Device *device, int lun, Device *volume)
{
  char folder[1024], path[1300], *slash;
  struct dirent **names;
  int count, i, found = 0;
  snprintf(folder, sizeof folder, "%s", device->path);
  if ((slash = strrchr(folder, '/')) != NULL)
    *slash = 0;
  else
    strcpy(folder, ".");
  if (!device->array[0] || (count = scandir(folder, &names, isDevice, byName)) < 0)
    return 0;
  for (i = 0; i < count; i++) {
    snprintf(path, sizeof path, "%s/%s", folder, names[i]->d_name);
    if (!found && loadDevice(path, volume) && !strcmp(volume->array, device->array) && volume->lun == lun)
      found = 1;
    free(names[i]);
  }
  free(names);
  return found;
}

/* Puts a UTF-8 label as UTF-16BE, up to 30 characters; returns its length in bytes */
static int putLabel(const char *label, unsigned char *buffer)
{
  const unsigned char *next = (const unsigned char *) label;
  int length = 0;
  while (*next && length < 60) {
    unsigned int c = *next++;
    if (c >= 0xE0 && next[0] && next[1]) {
      c = (c & 0x0F) << 12 | (next[0] & 0x3F) << 6 | (next[1] & 0x3F);
      next += 2;
    } else if (c >= 0xC0 && next[0])
      c = (c & 0x1F) << 6 | (*next++ & 0x3F);
    buffer[length++] = c >> 8;
    buffer[length++] = c & 0xFF;
  }
  return length;
}

/* The device's answer, 256 bytes, to the inquiry in cdb */
static void inquire(const Device *device, const unsigned char *cdb, unsigned char *answer)
{
  memset(answer, 0, 256);
  if (!(cdb[1] & 1)) {
    memcpy(answer + 16, device->product, 16);
    return;
  }
  if (!device->array[0])
    return;
  switch (cdb[2]) {
  case 0xC0: memcpy(answer + 4, "hwr4", 4); break;
  case 0xC1: memcpy(answer + 4, "fwr4", 4); break;
  case 0xC2: memcpy(answer + 4, "swr4", 4); break;
  case 0xC8:
    answer[11] = device->idLength;
    memcpy(answer + 12, device->id, device->idLength);
    answer[28] = putLabel(device->volume, answer + 29);
    answer[106] = putLabel(device->array, answer + 107);
    put32(answer + 171, device->lun);          /* the LUN, 8 bytes at 167 */
    break;
  }
}

static Handle *lookup(JNIEnv *env, jint handle)
{
  if (handle >= 0 && handle < MAX_HANDLES && handles[handle].used)
    return &handles[handle];
  fail(env, IO_EXCEPTION, "SM7agent: no such handle");
  return NULL;
}

static jobjectArray listDevices(JNIEnv *env)
{
  const char *folder = getenv("SM7AGENT_DEVICES");
  char path[1300];
  struct dirent **names;
  jobjectArray devices;
  int count, i;
  if (folder == NULL || (count = scandir(folder, &names, isDevice, byName)) < 0) {
    fail(env, IO_EXCEPTION, "SM7agent: SM7AGENT_DEVICES names no device folder");
    return NULL;
  }
  devices = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (i = 0; i < count; i++) {
    snprintf(path, sizeof path, "%s/%s", folder, names[i]->d_name);
    (*env)->SetObjectArrayElement(env, devices, i, (*env)->NewStringUTF(env, path));
    free(names[i]);
  }
  free(names);
  return devices;
}

static jint openDevice(JNIEnv *env, jstring name)
{
  const char *path = (*env)->GetStringUTFChars(env, name, NULL);
  char message[1100];
  int handle = 0;
  while (handle < MAX_HANDLES && handles[handle].used)
    handle++;
  if (handle < MAX_HANDLES && loadDevice(path, &handles[handle].device)) {
    handles[handle].used = 1;
    handles[handle].token = handles[handle].replyToken = 0;
  } else {
    snprintf(message, sizeof message, "SM7agent: cannot open %s", path);
    fail(env, IO_EXCEPTION, message);
    handle = -1;
  }
  (*env)->ReleaseStringUTFChars(env, name, path);
  return handle;
}

JNIEXPORT jobjectArray JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllDiskDevices(JNIEnv *env, jclass type)
{
  return listDevices(env);
}

JNIEXPORT jobjectArray JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetAllUTMDeviceCandidates(JNIEnv *env, jclass type)
{
  return listDevices(env);
}

JNIEXPORT jint JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeOpen(JNIEnv *env, jobject self, jstring name)
{
  return openDevice(env, name);
}

JNIEXPORT jint JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeOpenx(JNIEnv *env, jobject self, jstring name)
{
  return openDevice(env, name);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeClose(JNIEnv *env, jobject self, jint handle)
{
  if (handle >= 0 && handle < MAX_HANDLES)
    handles[handle].used = 0;
}

JNIEXPORT jstring JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeGetOSNameForLUN(JNIEnv *env, jobject self,
    jint lun, jstring devAttr)
{
  const char *path = (*env)->GetStringUTFChars(env, devAttr, NULL);
  Device device, volume;
  int found = loadDevice(path, &device) && findVolume(&device, lun, &volume);
  (*env)->ReleaseStringUTFChars(env, devAttr, path);
  return found ? (*env)->NewStringUTF(env, volume.path) : NULL;
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeDoSCSIInquiry(JNIEnv *env, jobject self,
    jint handle, jbyteArray cdb, jbyteArray buffer, jint timeout)
{
  unsigned char command[6], answer[256];
  Handle *h = lookup(env, handle);
  if (h == NULL)
    return;
  if (getenv("SM7AGENT_NO_INQUIRY") != NULL) {
    fail(env, "java/security/NoSuchAlgorithmException", "SM7agent: no SCSI inquiry on this host");
    return;
  }
  (*env)->GetByteArrayRegion(env, cdb, 0, 6, (jbyte *) command);
  inquire(&h->device, command, answer);
  (*env)->SetByteArrayRegion(env, buffer, 0, min((*env)->GetArrayLength(env, buffer), 256), (jbyte *) answer);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeRead(JNIEnv *env, jobject self,
    jint handle, jlong block, jbyteArray buffer, jint nBlocks)
{
  int length = nBlocks * BLOCK_SIZE;
  Handle *h = lookup(env, handle);
  unsigned char *data;
  if (h == NULL)
    return;
  data = calloc(length, 1);
  if (!isAccessVolume(&h->device))
    ;                                        /* a plain disk reads zeros */
  else if (block == SIGNATURE_BLOCK) {
    memcpy(data + 52, "Universal Transport Mechanism LUN", 33);
    put32(data + 93, TOKEN_ACCESS_BLOCK);
    put32(data + 97, MAX_IO_BLOCKS);
  } else if (block == TOKEN_ACCESS_BLOCK && h->token) {
    put32(data + 40, UTM_TOKEN_ISSUED);
    put32(data + 52, h->token);
  } else if (h->replyToken && block == h->replyToken && h->replyPosition < 0) {
    /* the reply's first block: host tag, UTM and SCSI status 0, length and data */
    h->replyPosition = min(h->replyLength, BLOCK_SIZE - 52);
    put32(data + 32, h->hostTag);
    put32(data + 48, h->replyLength);
    memcpy(data + 52, h->reply, h->replyPosition);
  } else if (h->replyToken && block == h->replyToken) {
    /* the rest of the reply */
    int rest = min(h->replyLength - h->replyPosition, length);
    memcpy(data, h->reply + h->replyPosition, rest);
    h->replyPosition += rest;
  }
  (*env)->SetByteArrayRegion(env, buffer, 0, length, (jbyte *) data);
  free(data);
}

JNIEXPORT void JNICALL Java_zaltevo_versioned_agent_UTMDevice_nativeWrite(JNIEnv *env, jobject self,
    jint handle, jlong block, jbyteArray buffer, jint nBlocks)
{
  int length = nBlocks * BLOCK_SIZE;
  Handle *h = lookup(env, handle);
  unsigned char *data;
  Device volume;
  if (h == NULL || !isAccessVolume(&h->device))
    return;
  data = malloc(length);
  (*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *) data);
  if ((*env)->ExceptionCheck(env))
    ;                                        /* the buffer is shorter than nBlocks */
  else if (block == TOKEN_ACCESS_BLOCK)
    h->token = ++lastToken;
  else if (h->token && block == h->token) {
    h->replyToken = h->token;
    h->hostTag = get32(data + 160);
    h->replyPosition = -1;
    if (get32(data + 128) == UTM_SYMBOL_REQUEST) {
      /* a symbol request: this controller echoes the message */
      h->replyLength = min(data[132] << 8 | data[133], length - 184);
      memcpy(h->reply, data + 184, h->replyLength);
    } else {
      /* a SCSI command for one of the array's LUNs */
      h->replyLength = data[172];
      if (findVolume(&h->device, get32(data + 164), &volume))
        inquire(&volume, data + 168, h->reply);
      else {
        memset(h->reply, 0, 256);
        if (!(data[169] & 1))
          h->reply[0] = 0x7F;
      }
    }
  }
  free(data);
}
