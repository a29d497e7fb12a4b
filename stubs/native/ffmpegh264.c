/*
 * Stand-in for libffmpegh264, the vendor's H.264 decoder library (outside native code,
 * not to be had): the JNI of com.nordatra.ipctester.base.media.FFH264Decoder, handing the
 * work to Debian's FFmpeg (libavcodec's H.264 parser and decoder, libswscale to RGB565).
 *   init(input_size, output_size) -> context id (> 0)
 *   decode(id, out, gotData, data, start, length) -> bytes consumed; gotData = got picture,
 *       width, height, time stamp high, low; the picture goes into out as RGB565
 *   release(id)
 * Errors are thrown as NativeException("... (code)").
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/log.h>
#include <libswscale/swscale.h>

#define MAX_CONTEXTS 16

typedef struct {
    int used;
    AVCodecContext *codec;
    AVCodecParserContext *parser;
    AVPacket *packet;
    AVFrame *frame;
    struct SwsContext *sws;
    uint8_t *input;
    int input_size;
    int output_size;
    int64_t frames;
} Decoder;

static Decoder decoders[MAX_CONTEXTS];
static pthread_mutex_t decoders_lock = PTHREAD_MUTEX_INITIALIZER;

static void throw_native(JNIEnv *env, const char *what, int code)
{
    char message[160];
    snprintf(message, sizeof message, "%s (%d)", what, code);
    jclass cls = (*env)->FindClass(env, "com/nordatra/ipctester/base/utils/NativeException");
    if (cls != NULL)
        (*env)->ThrowNew(env, cls, message);
}

static void free_decoder(Decoder *d)
{
    sws_freeContext(d->sws);
    av_parser_close(d->parser);
    avcodec_free_context(&d->codec);
    av_packet_free(&d->packet);
    av_frame_free(&d->frame);
    av_free(d->input);
    memset(d, 0, sizeof *d);
}

static Decoder *get_decoder(JNIEnv *env, jint id)
{
    if (id < 1 || id > MAX_CONTEXTS || !decoders[id - 1].used) {
        throw_native(env, "invalid decoder context", id);
        return NULL;
    }
    return &decoders[id - 1];
}

JNIEXPORT jint JNICALL
Java_com_nordatra_ipctester_base_media_FFH264Decoder_init(JNIEnv *env, jobject self, jint input_size, jint output_size)
{
    av_log_set_level(AV_LOG_ERROR);
    const AVCodec *h264 = avcodec_find_decoder(AV_CODEC_ID_H264);
    if (h264 == NULL) {
        throw_native(env, "no H.264 decoder", -1);
        return 0;
    }
    pthread_mutex_lock(&decoders_lock);
    int id = 0;
    for (int i = 0; i < MAX_CONTEXTS && id == 0; i++)
        if (!decoders[i].used)
            id = i + 1;
    if (id == 0) {
        pthread_mutex_unlock(&decoders_lock);
        throw_native(env, "too many decoders", MAX_CONTEXTS);
        return 0;
    }
    Decoder *d = &decoders[id - 1];
    d->used = 1;
    pthread_mutex_unlock(&decoders_lock);

    d->codec = avcodec_alloc_context3(h264);
    d->parser = av_parser_init(AV_CODEC_ID_H264);
    d->packet = av_packet_alloc();
    d->frame = av_frame_alloc();
    d->input = av_mallocz(input_size + AV_INPUT_BUFFER_PADDING_SIZE);
    d->input_size = input_size;
    d->output_size = output_size;
    int ret = (d->codec && d->parser && d->packet && d->frame && d->input) ? avcodec_open2(d->codec, h264, NULL) : -1;
    if (ret < 0) {
        pthread_mutex_lock(&decoders_lock);
        free_decoder(d);
        pthread_mutex_unlock(&decoders_lock);
        throw_native(env, "cannot open the H.264 decoder", ret);
        return 0;
    }
    return id;
}

JNIEXPORT void JNICALL
Java_com_nordatra_ipctester_base_media_FFH264Decoder_release(JNIEnv *env, jobject self, jint id)
{
    pthread_mutex_lock(&decoders_lock);
    if (id >= 1 && id <= MAX_CONTEXTS && decoders[id - 1].used)
        free_decoder(&decoders[id - 1]);
    pthread_mutex_unlock(&decoders_lock);
}

/* Converts the decoded frame to RGB565 into out; returns 0 or a negative error. */
static int to_rgb565(JNIEnv *env, Decoder *d, jbyteArray out)
{
    AVFrame *f = d->frame;
    if (f->width * f->height * 2 > d->output_size || f->width * f->height * 2 > (*env)->GetArrayLength(env, out))
        return -2;
    d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format,
                                  f->width, f->height, AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
    if (d->sws == NULL)
        return -3;
    jbyte *pixels = (*env)->GetByteArrayElements(env, out, NULL);
    uint8_t *planes[4] = { (uint8_t *) pixels, NULL, NULL, NULL };
    int strides[4] = { f->width * 2, 0, 0, 0 };
    sws_scale(d->sws, (const uint8_t *const *) f->data, f->linesize, 0, f->height, planes, strides);
    (*env)->ReleaseByteArrayElements(env, out, pixels, 0);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_nordatra_ipctester_base_media_FFH264Decoder_decode(JNIEnv *env, jobject self, jint id, jbyteArray out,
        jintArray gotData, jbyteArray data, jint data_start, jint data_length)
{
    Decoder *d = get_decoder(env, id);
    if (d == NULL)
        return -1;
    jint got[5] = { 0, 0, 0, 0, 0 };
    (*env)->SetIntArrayRegion(env, gotData, 0, 5, got);
    int length = data_length < d->input_size ? data_length : d->input_size;
    (*env)->GetByteArrayRegion(env, data, data_start, length, (jbyte *) d->input);
    if ((*env)->ExceptionCheck(env))
        return -1;
    memset(d->input + length, 0, AV_INPUT_BUFFER_PADDING_SIZE);

    uint8_t *unit = NULL;
    int unit_size = 0;
    int used = av_parser_parse2(d->parser, d->codec, &unit, &unit_size, d->input, length,
                                AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
    if (used < 0) {
        throw_native(env, "H.264 parser error", used);
        return -1;
    }
    if (unit_size > 0) {
        d->packet->data = unit;
        d->packet->size = unit_size;
        int ret = avcodec_send_packet(d->codec, d->packet);
        if (ret < 0 && ret != AVERROR(EAGAIN)) {
            throw_native(env, "H.264 decode error", ret);
            return -1;
        }
        ret = avcodec_receive_frame(d->codec, d->frame);
        if (ret == 0) {
            int64_t stamp = d->frame->pts != AV_NOPTS_VALUE ? d->frame->pts : d->frames;
            d->frames++;
            ret = to_rgb565(env, d, out);
            if (ret < 0) {
                throw_native(env, "picture does not fit the output buffer", ret);
                return -1;
            }
            got[0] = 1;
            got[1] = d->frame->width;
            got[2] = d->frame->height;
            got[3] = (jint) (stamp >> 32);
            got[4] = (jint) (stamp & 0xffffffff);
        } else if (ret != AVERROR(EAGAIN) && ret != AVERROR_EOF) {
            throw_native(env, "H.264 decode error", ret);
            return -1;
        }
    }
    (*env)->SetIntArrayRegion(env, gotData, 0, 5, got);
    return used;
}
