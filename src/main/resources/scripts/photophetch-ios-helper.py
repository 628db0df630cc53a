#!/usr/bin/env python3
"""PhotoPhetch's iPhone helper, run by IosConnector and AppState's thumbnail prefetch.

Talks to the iPhone that --udid=UDID (given before the command) names, else to the first attached
one, through pymobiledevice3 (usbmux device list, lockdown client, AFC file service, which is
rooted at the phone's media folder).

  list-devices                  JSON array of {"name", "udid"}
  list-photos                   JSON array, one object per media file under /DCIM
  pull DEVICEPATH DEST          copies one file (pull-thumb: the same, for a thumbnail)
  delete DEVICEPATH             removes one file from the phone
  batch-thumbs JSON             copies each {"devicePath", "destPath"} of the array

On failure it prints a line starting with "Error" and the cause on stderr.
"""
import json
import os
import posixpath
import sys
import traceback
from datetime import timezone

PHOTO_EXTENSIONS = {"jpg", "jpeg", "heic", "heif", "png", "dng", "gif", "tiff", "tif"}
VIDEO_EXTENSIONS = {"mov", "mp4", "m4v"}
STILL_EXTENSIONS = {"heic", "heif", "jpg", "jpeg"}


def lockdown_clients(limit=None, udid=None):
    """Lockdown clients of the attached iPhones (only [udid]'s when given), the first [limit] of
    them when given."""
    from pymobiledevice3.lockdown import create_using_usbmux
    from pymobiledevice3.usbmux import list_devices

    devices = [device for device in list_devices() if udid in (None, device.serial)]
    return [create_using_usbmux(serial=device.serial) for device in devices[:limit]]


def afc_service(udid=None):
    from pymobiledevice3.services.afc import AfcService

    clients = lockdown_clients(limit=1, udid=udid)
    if not clients:
        raise RuntimeError("no iPhone attached")
    return AfcService(lockdown=clients[0])


def extension(name):
    return name.rsplit(".", 1)[-1].lower() if "." in name else ""


def list_devices():
    return [{"name": client.get_value(key="DeviceName") or "iPhone", "udid": client.udid}
            for client in lockdown_clients()]


def list_photos(udid=None):
    afc = afc_service(udid)
    photos = []
    for folder in sorted(afc.listdir("/DCIM")):
        folder_path = posixpath.join("/DCIM", folder)
        if folder in (".", "..") or afc.stat(folder_path)["st_ifmt"] != "S_IFDIR":
            continue
        names = [n for n in afc.listdir(folder_path) if extension(n) in PHOTO_EXTENSIONS | VIDEO_EXTENSIONS]
        stems = {}
        for name in names:
            stems.setdefault(name.rsplit(".", 1)[0], []).append(name)
        for name in sorted(names):
            path = posixpath.join(folder_path, name)
            info = afc.stat(path)
            ext = extension(name)
            entry = {
                "devicePath": path,
                "filename": name,
                "sizeBytes": int(info["st_size"]),
                # st_mtime is local time; IosConnector reads a date with no zone as UTC.
                "dateIso": info["st_mtime"].astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S"),
                "sourceFolder": folder,
                "mediaType": "VIDEO" if ext in VIDEO_EXTENSIONS else "PHOTO",
            }
            # A Live Photo is a still and a .MOV of the same stem.
            siblings = stems[name.rsplit(".", 1)[0]]
            motion = [s for s in siblings if extension(s) == "mov"]
            if ext in STILL_EXTENSIONS and motion:
                entry["companionDevicePath"] = posixpath.join(folder_path, motion[0])
            if ext == "mov" and any(extension(s) in STILL_EXTENSIONS for s in siblings):
                entry["isLivePhotoMotion"] = True
            photos.append(entry)
    return photos


def pull(afc, device_path, dest):
    os.makedirs(os.path.dirname(os.path.abspath(dest)), exist_ok=True)
    afc.pull(device_path, dest)


def main(args):
    udid = None
    if args and args[0].startswith("--udid="):
        udid, args = args[0][len("--udid="):], args[1:]
    command = args[0] if args else ""
    if command == "list-devices":
        print(json.dumps(list_devices()))
    elif command == "list-photos":
        print(json.dumps(list_photos(udid)))
    elif command in ("pull", "pull-thumb") and len(args) == 3:
        pull(afc_service(udid), args[1], args[2])
        print("OK")
    elif command == "delete" and len(args) == 2:
        afc_service(udid).rm(args[1])
        print("OK")
    elif command == "batch-thumbs" and len(args) == 2:
        afc = afc_service(udid)
        done = 0
        for item in json.loads(args[1]):
            try:
                pull(afc, item["devicePath"], item["destPath"])
                done += 1
            except Exception as e:  # one unreadable file does not stop the batch
                print(f"{item.get('devicePath')}: {e}", file=sys.stderr)
        print(f"OK {done}")
    else:
        print(f"Error: unknown command {' '.join(args)}")
        return 2
    return 0


if __name__ == "__main__":
    try:
        sys.exit(main(sys.argv[1:]))
    except Exception as e:
        print(f"Error: {e}")
        traceback.print_exc()
        sys.exit(1)
