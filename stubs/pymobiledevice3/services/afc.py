"""Stand-in for pymobiledevice3.services.afc: the AFC file service, rooted at the phone's media
folder, working on the folder that stands for the phone."""
import datetime
import os
import shutil


class AfcService:
    def __init__(self, lockdown):
        self.root = os.path.realpath(lockdown.root)

    def _local(self, path):
        local = os.path.realpath(os.path.join(self.root, path.lstrip("/")))
        # AFC keeps every path inside the media root.
        if local != self.root and not local.startswith(self.root + os.sep):
            raise PermissionError(f"{path}: outside the media root")
        if not os.path.exists(local):
            raise FileNotFoundError(f"{path}: no such file or directory")
        return local

    def listdir(self, filename):
        return sorted(os.listdir(self._local(filename)))

    def stat(self, filename):
        info = os.stat(self._local(filename))
        return {
            "st_size": info.st_size,
            "st_mtime": datetime.datetime.fromtimestamp(info.st_mtime),
            "st_ifmt": "S_IFDIR" if os.path.isdir(self._local(filename)) else "S_IFREG",
        }

    def pull(self, relative_src, dst):
        src = self._local(relative_src)
        if os.path.isdir(dst):
            dst = os.path.join(dst, os.path.basename(src))
        shutil.copyfile(src, dst)

    def rm(self, filename):
        os.remove(self._local(filename))
