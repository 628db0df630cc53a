"""Stand-in for pymobiledevice3.usbmux: the devices attached over USB."""
from pymobiledevice3 import phone_root, phone_udid


class MuxDevice:
    def __init__(self, serial):
        self.serial = serial


def list_devices():
    return [MuxDevice(phone_udid())] if phone_root() else []
