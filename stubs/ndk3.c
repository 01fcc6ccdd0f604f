/*
 * Stand-in for the phone app's native video encoder library (libndk3), which is not available.
 * It implements only the members the app calls: EncoderInit, EncoderDoIt (one NV21 frame to a
 * JPEG, by Debian's libjpeg-turbo), EncoderOption (0 = the default quality) and EncoderFinish.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#define DEFAULT_QUALITY 80

static int width, height, quality = DEFAULT_QUALITY;
static unsigned char *row;

JNIEXPORT jint JNICALL Java_com_telsavia_dc_VideoEncoder_EncoderInit(JNIEnv *env, jobject self, jint w, jint h) {
    if (w <= 0 || h <= 0) return 0;
    free(row);
    row = malloc((size_t) w * 3);
    width = w;
    height = h;
    return row != NULL;
}

JNIEXPORT void JNICALL Java_com_telsavia_dc_VideoEncoder_EncoderOption(JNIEnv *env, jobject self, jint option) {
    quality = option > 0 && option <= 100 ? option : DEFAULT_QUALITY;
}

JNIEXPORT void JNICALL Java_com_telsavia_dc_VideoEncoder_EncoderFinish(JNIEnv *env, jobject self) {
    free(row);
    row = NULL;
    width = height = 0;
}

/* Encodes the NV21 frame in data as a JPEG written at out[start]; returns its length, or -1. */
JNIEXPORT jint JNICALL Java_com_telsavia_dc_VideoEncoder_EncoderDoIt(JNIEnv *env, jobject self,
        jbyteArray data, jbyteArray out, jint start, jint format) {
    if (row == NULL || data == NULL || out == NULL) return -1;
    jsize inLen = (*env)->GetArrayLength(env, data);
    jsize outLen = (*env)->GetArrayLength(env, out);
    if (inLen < width * height * 3 / 2 || start < 0 || start >= outLen) return -1;

    jbyte *nv21 = (*env)->GetByteArrayElements(env, data, NULL);
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    unsigned char *jpeg = NULL;
    unsigned long jpegLen = 0;
    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, &jpeg, &jpegLen);
    cinfo.image_width = width;
    cinfo.image_height = height;
    cinfo.input_components = 3;
    cinfo.in_color_space = JCS_YCbCr;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, quality, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    const unsigned char *y = (const unsigned char *) nv21;
    const unsigned char *vu = y + width * height;
    while (cinfo.next_scanline < cinfo.image_height) {
        int line = cinfo.next_scanline;
        const unsigned char *c = vu + (line / 2) * width;
        for (int x = 0; x < width; x++) {
            int pair = (x / 2) * 2;
            row[x * 3] = y[line * width + x];
            row[x * 3 + 1] = c[pair + 1]; /* Cb (U) */
            row[x * 3 + 2] = c[pair];     /* Cr (V) */
        }
        JSAMPROW rows[1] = { row };
        jpeg_write_scanlines(&cinfo, rows, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    (*env)->ReleaseByteArrayElements(env, data, nv21, JNI_ABORT);

    jint result = -1;
    if (jpegLen <= (unsigned long) (outLen - start)) {
        (*env)->SetByteArrayRegion(env, out, start, (jsize) jpegLen, (const jbyte *) jpeg);
        result = (jint) jpegLen;
    }
    free(jpeg);
    return result;
}
