"""Stand-in for pymobiledevice3.services."""
