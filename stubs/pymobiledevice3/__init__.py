"""Stand-in for the pymobiledevice3 library with one iPhone attached (not the real library).

The phone is a folder: IOS_STUB_ROOT names it and stands for the phone's media root (the folder
that holds DCIM/100APPLE/...). IOS_STUB_NAME and IOS_STUB_UDID name the phone. With no
IOS_STUB_ROOT, or no such folder, no iPhone is attached. Only the modules, classes and members
that PhotoPhetch's helper calls are here.
"""
import os


def phone_root():
    """The folder that stands for the attached iPhone, or None when none is attached."""
    root = os.environ.get("IOS_STUB_ROOT", "")
    return root if root and os.path.isdir(root) else None


def phone_udid():
    return os.environ.get("IOS_STUB_UDID", "00008101-STUB000000000001")
