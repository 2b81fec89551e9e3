// JNI stand-in for the webcam listing library "webcamenum": the names of the V4L2 video capture
// devices (/dev/video0..63), one a line, into the buffer; the result is the byte length of the names.
// libs:
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>
#include <linux/videodev2.h>

JNIEXPORT jint JNICALL Java_quarivia_webcamlister_getdevices(JNIEnv *e, jclass c, jbyteArray buf) {
  jsize room = (*e)->GetArrayLength(e, buf);
  char names[8192] = "";
  for (int i = 0; i < 64; i++) {
    char path[32];
    snprintf(path, sizeof path, "/dev/video%d", i);
    int fd = open(path, O_RDWR | O_NONBLOCK);
    if (fd < 0) continue;
    struct v4l2_capability cap;
    if (ioctl(fd, VIDIOC_QUERYCAP, &cap) == 0 && (cap.device_caps & V4L2_CAP_VIDEO_CAPTURE)) {
      size_t used = strlen(names);
      snprintf(names + used, sizeof names - used, "%s\n", (char *)cap.card);
    }
    close(fd);
  }
  jsize n = (jsize)strlen(names);
  if (n > room) n = room;
  (*e)->SetByteArrayRegion(e, buf, 0, n, (jbyte *)names);
  if (n < room) {
    jbyte zero = 0;
    (*e)->SetByteArrayRegion(e, buf, n, 1, &zero);
  }
  return n;
}
