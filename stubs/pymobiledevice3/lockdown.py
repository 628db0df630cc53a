"""Stand-in for pymobiledevice3.lockdown: the lockdown client of the attached iPhone."""
import os

from pymobiledevice3 import phone_root, phone_udid


class LockdownClient:
    def __init__(self, udid):
        self.udid = udid
        self.root = phone_root()

    def get_value(self, domain=None, key=None):
        values = {"DeviceName": os.environ.get("IOS_STUB_NAME", "iPhone"), "UniqueDeviceID": self.udid}
        return values if key is None else values.get(key)


def create_using_usbmux(serial=None):
    if not phone_root() or serial not in (None, phone_udid()):
        raise ConnectionError(f"no iPhone {serial} is connected")
    return LockdownClient(phone_udid())
