# Stand-in for the CAD/CAM design program (another program, not rebuilt): run with the launcher's arguments, it saves a case as a design session would.
# A new case (-startupmode='new') becomes <datapath>/<patientname>/restorations/case-<date>/ with a crown model (stl/crown.stl),
# a snapshot (snapshots/), the lab's order (export_3shape/summary.xml, order.3oxz) and the design log (design.txt); an opened case (-startupmode='open', -casetimestamp='<case>') gets
# its crown moved and the snapshot of this session in place of earlier ones. The arguments are written to <datapath>/args.txt. Started without "#!", it runs in /bin/sh.
for a in "$@"; do
	a=$(printf '%s' "$a" | tr -d "\"'")
	case "$a" in
		-patientname=*) name=${a#*=} ;;
		-datapath=*) data=${a#*=} ;;
		-startupmode=*) mode=${a#*=} ;;
		-casetimestamp=*) scan=${a#*=} ;;
	esac
done
[ -n "$data" ] && [ -n "$name" ] || exit 1
mkdir -p "$data" && printf '%s\n' "$@" > "$data/args.txt"
case "$mode" in
	new) scan=case-$(date +%Y%m%d-%H%M%S); height=6 ;;
	open) [ -n "$scan" ] || exit 1; height=8 ;;
	*) exit 0 ;;
esac
dir="$data/$name/restorations/$scan"
rm -rf "$dir/snapshots"
mkdir -p "$dir/stl" "$dir/snapshots" "$dir/export_3shape"
sleep 2
{
	echo "solid crown"
	for f in "0 0 0|5 0 0|0 5 0" "0 0 0|0 0 $height|5 0 0" "0 0 0|0 5 0|0 0 $height" "5 0 0|0 0 $height|0 5 0"; do
		echo " facet normal 0 0 0"
		echo "  outer loop"
		echo "$f" | tr '|' '\n' | sed 's/^/   vertex /'
		echo "  endloop"
		echo " endfacet"
	done
	echo "endsolid crown"
} > "$dir/stl/crown.stl"
# a 1 x 1 PNG
echo iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC | base64 -d > "$dir/snapshots/crown-$mode.png"
echo "<summary case=\"$scan\"><tooth number=\"11\" type=\"crown\" height=\"$height\"/></summary>" > "$dir/export_3shape/summary.xml"
echo "order $scan: crown 11" > "$dir/export_3shape/order.3oxz"
echo "$(date '+%Y-%m-%d %H:%M:%S') $mode: crown height $height" >> "$dir/design.txt"
