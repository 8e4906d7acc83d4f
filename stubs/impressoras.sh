#!/usr/bin/env bash
# Stand-in printers for the component (not part of it): installs CUPS and starts it, then adds two queues
# whose devices are stand-ins. GENERICA is a raw queue whose device is a local netcat listener that appends all
# it receives to /tmp/impressoras/GENERICA.txt; PDFCREATOR is a cups-pdf queue that writes its PDFs to
# /tmp/impressoras/. Running it twice does no harm.
set -e
PACOTES="cups cups-bsd printer-driver-cups-pdf netcat-openbsd xvfb xauth poppler-utils"
if ! dpkg -s $PACOTES >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q $PACOTES
fi
mkdir -p /tmp/impressoras
chmod 1777 /tmp/impressoras
sed -i 's|^#\?Out .*|Out /tmp/impressoras|' /etc/cups/cups-pdf.conf
lpstat -r 2>/dev/null | grep -q 'is running' || cupsd </dev/null >/dev/null 2>&1
for i in $(seq 60); do
	lpstat -r 2>/dev/null | grep -q 'is running' && break
	sleep 0.5
done
lpstat -r | grep 'is running'
if ! pgrep -f 'nc -dlk 127.0.0.1 9100' >/dev/null; then
	nohup nc -dlk 127.0.0.1 9100 </dev/null >>/tmp/impressoras/GENERICA.txt 2>/dev/null &
fi
lpadmin -p GENERICA -E -v socket://127.0.0.1:9100
lpadmin -p PDFCREATOR -E -v cups-pdf:/ -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
lpstat -v
