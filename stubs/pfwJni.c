/*
 * Stand-in for the native library pfwJni, which drives the Windows LSP and its DLLs on the host.
 * Nothing is installed in the network stack: the installed LSP version is kept in the file
 * $SystemRoot/system32/lspVersion, and the shared memory is a table inside this process.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define LSP_VERSION 2
#define MAX_ENTRIES 1024

struct entry
{
	int id;
	char vip[256];
	int vport;
	char lsp[64];
	int lspPort;
	int netExceptionDetect;
};

static struct entry *table = NULL;
static int entryCount = 0;

static void versionFile(char *path, size_t size)
{
	const char *root = getenv("SystemRoot");
	snprintf(path, size, "%s/system32/lspVersion", root ? root : ".");
}

JNIEXPORT jint JNICALL Java_tcp_SslPfwJni_getLspVersion(JNIEnv *env, jclass cls)
{
	char path[4096];
	int version = -1;
	FILE *f;

	versionFile(path, sizeof(path));
	f = fopen(path, "r");
	if (NULL == f)
	{
		return -1;
	}
	if (1 != fscanf(f, "%d", &version))
	{
		version = -1;
	}
	fclose(f);
	return version;
}

JNIEXPORT jint JNICALL Java_tcp_SslPfwJni_installLsp(JNIEnv *env, jclass cls, jstring dirPath)
{
	char path[4096];
	struct stat st;
	const char *dir = (*env)->GetStringUTFChars(env, dirPath, NULL);
	int found = 0 == stat(dir, &st) && S_ISDIR(st.st_mode);
	FILE *f;

	(*env)->ReleaseStringUTFChars(env, dirPath, dir);
	if (!found)
	{
		return -1;
	}
	versionFile(path, sizeof(path));
	f = fopen(path, "w");
	if (NULL == f)
	{
		return -2;
	}
	fprintf(f, "%d\n", LSP_VERSION);
	fclose(f);
	return 0;
}

JNIEXPORT jint JNICALL Java_tcp_SslPfwJni_removeLsp(JNIEnv *env, jclass cls)
{
	char path[4096];

	versionFile(path, sizeof(path));
	return 0 == unlink(path) ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_tcp_SslPfwJni_createSharedMemory(JNIEnv *env, jclass cls)
{
	if (NULL == table)
	{
		table = calloc(MAX_ENTRIES, sizeof(struct entry));
		entryCount = 0;
	}
	return NULL == table ? -1 : 0;
}

JNIEXPORT jint JNICALL Java_tcp_SslPfwJni_deleteSharedMemory(JNIEnv *env, jclass cls)
{
	if (NULL == table)
	{
		return -1;
	}
	free(table);
	table = NULL;
	entryCount = 0;
	return 0;
}

static void copyString(JNIEnv *env, jstring str, char *buf, size_t size)
{
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	snprintf(buf, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
}

JNIEXPORT jint JNICALL Java_tcp_SslPfwJni_setSharedMemory(JNIEnv *env, jclass cls, jint pid,
	jstring vip, jint vport, jstring lsp, jint lspPort, jint netExceptionDetect)
{
	int i;

	if (NULL == table)
	{
		return -1;
	}
	for (i = 0; i < entryCount && table[i].id != pid; i++)
	{
	}
	if (NULL == vip)
	{
		if (i < entryCount)
		{
			table[i] = table[--entryCount];
		}
		printf("shared memory %d: cleared\n", pid);
		fflush(stdout);
		return 0;
	}
	if (i == MAX_ENTRIES)
	{
		return -2;
	}
	if (i == entryCount)
	{
		entryCount++;
	}
	table[i].id = pid;
	copyString(env, vip, table[i].vip, sizeof(table[i].vip));
	table[i].vport = vport;
	copyString(env, lsp, table[i].lsp, sizeof(table[i].lsp));
	table[i].lspPort = lspPort;
	table[i].netExceptionDetect = netExceptionDetect;
	printf("shared memory %d: %s:%d -> %s:%d\n", pid, table[i].vip, vport, table[i].lsp, lspPort);
	fflush(stdout);
	return 0;
}

JNIEXPORT jint JNICALL Java_tcp_SslPfwJni_loadLspApi(JNIEnv *env, jclass cls, jstring libPath)
{
	return 0;
}
