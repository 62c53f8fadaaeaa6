#!/bin/sh
# Stand-in setting: points the hosts the app names (stubs/hosts) at this machine, where the
# stand-in server answers. Adds only the lines /etc/hosts lacks.
cd "$(dirname "$0")"
for h in $(cat hosts); do
  awk -v h="$h" '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) if ($i == h) f = 1 } END { exit !f }' /etc/hosts ||
    echo "127.0.0.1 $h" >> /etc/hosts
done
