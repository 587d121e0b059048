/*
 * Stand-in for the app's native encoder libffmpegutils: the four native methods of
 * videoencode.FFMPEGEncode. The frames go, as raw RGBA, through a pipe to Debian's ffmpeg
 * program, which writes the MP4.
 *
 * Protocol of FFMPEGEncode.ffmpegEncode(): jstringTostring(path) first, then encodeVideos(w, h,
 * speed, images) answers 1 when ready; each image is sent 24 / speed times at 24 frames a second,
 * and addImage answers 2 to go on and 0 after the last frame; endEncode closes the file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static char outPath[4096];
static FILE *encoder;
static unsigned char *frame;
static int frameBytes;
static int framesLeft;

JNIEXPORT void JNICALL Java_com_briribex_android_animationdesk_videoencode_FFMPEGEncode_jstringTostring(
		JNIEnv *env, jclass cls, jstring jstr) {
	const char *path = (*env)->GetStringUTFChars(env, jstr, NULL);
	snprintf(outPath, sizeof outPath, "%s", path);
	(*env)->ReleaseStringUTFChars(env, jstr, path);
}

JNIEXPORT jint JNICALL Java_com_briribex_android_animationdesk_videoencode_FFMPEGEncode_encodeVideos(
		JNIEnv *env, jclass cls, jfloat width, jfloat height, jint speed, jint number) {
	char cmd[4352];
	int w = (int) width, h = (int) height;
	if (w <= 0 || h <= 0 || speed <= 0 || speed > 24 || number <= 0)
		return 0;
	framesLeft = number * (24 / speed);
	frameBytes = w * h * 4;
	frame = malloc(frameBytes);
	if (frame == NULL)
		return 0;
	snprintf(cmd, sizeof cmd, "ffmpeg -v error -y -f rawvideo -pix_fmt rgba -s %dx%d -r 24 -i - "
			"-pix_fmt yuv420p '%s'", w, h, outPath);
	encoder = popen(cmd, "w");
	if (encoder == NULL) {
		free(frame);
		frame = NULL;
		return 0;
	}
	return 1;
}

JNIEXPORT jint JNICALL Java_com_briribex_android_animationdesk_videoencode_FFMPEGEncode_addImage(
		JNIEnv *env, jclass cls, jintArray pixels) {
	int i;
	jint *p;
	if (encoder == NULL || framesLeft <= 0)
		return 0;
	/* FFMPEGEncode hands one int per channel, in R, G, B, A order */
	p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (i = 0; i < frameBytes; i++)
		frame[i] = (unsigned char) p[i];
	(*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
	if (fwrite(frame, 1, frameBytes, encoder) != (size_t) frameBytes)
		return 0;
	return --framesLeft > 0 ? 2 : 0;
}

JNIEXPORT void JNICALL Java_com_briribex_android_animationdesk_videoencode_FFMPEGEncode_endEncode(
		JNIEnv *env, jclass cls) {
	if (encoder != NULL)
		pclose(encoder);
	encoder = NULL;
	free(frame);
	frame = NULL;
}
