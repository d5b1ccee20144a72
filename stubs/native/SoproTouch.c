/* Stands in for the touch-sensor library of the Sopro cameras (SoproTouch, called through JNA by renvitec.cam.IntraCamDLLDlg): fnSoproTouch answers 0 once for each touch, a line appended to the file soprotouch in the temp folder (TMPDIR, else /tmp), and 1 (not touched) otherwise. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

int fnSoproTouch(const char *driver)
{
	char path[1024], *text, *nl;
	const char *tmp = getenv("TMPDIR");
	long size;
	int touched = 0;
	FILE *f;
	snprintf(path, sizeof path, "%s/soprotouch", (tmp && *tmp) ? tmp : "/tmp");
	f = fopen(path, "r");
	if (!f)
		return 1;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	rewind(f);
	text = calloc(size + 1, 1);
	if (size > 0 && fread(text, 1, size, f) == (size_t) size)
		touched = 1;
	fclose(f);
	if (touched) {
		nl = strchr(text, '\n');
		f = fopen(path, "w");
		if (f) {
			if (nl)
				fputs(nl + 1, f);
			fclose(f);
		}
	}
	free(text);
	return touched ? 0 : 1;
}
